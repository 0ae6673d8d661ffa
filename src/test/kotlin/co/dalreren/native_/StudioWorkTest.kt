/*
 * Drives the Studio's projects, topic ideas, Pixabay background search and own-recitation tabs
 * through the screen driver, then checks the studio state st and the fake backend directly. The
 * tests sign in and out part-way through to show what each plan or account state shows and hides.
 * The Pixabay test counts requests in the LocalHosts log, which is shared and grows across the
 * run. The test therefore counts only the entries added after it starts.
 */
package co.dalreren.native_

import android.Manifest
import host.Backend
import host.LocalHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Studio's projects, idea suggestions, Pixabay backgrounds and own recitation. */
class StudioWorkTest : StudioBase() {
    @Test fun projectsSavedOnThePhoneAndInTheAccountStayListedOpenAndGo() {
        val d = launch(); d.studio()
        // This font choice is the one later found as font 3 in the saved project settings.
        d.studioTab("الخط"); d.exec("tap \"Noto Naskh Arabic\"")
        d.studioTab("مشاريعي")
        d.exec("type \"اسم المشروع\" مشروع الهاتف"); d.exec("tap \"حفظ على الهاتف\""); d.waitFor("مشاريع على هذا الهاتف (1)")
        // The backend account already holds one project, so saving one more makes two.
        d.signIn(); d.studio(); d.studioTab("مشاريعي")
        d.waitFor("مشاريع حسابي (1)")
        d.exec("type \"اسم المشروع\" مشروع الحساب"); d.exec("tap \"حفظ في حسابي\""); d.waitFor("مشاريع حسابي (2)")
        // The newest backend row keeps the Studio's own settings under _native, including the font
        // index.
        assertEquals(3, Backend.rows("projects").last().getJSONObject("settings").getJSONObject("_native").getInt("font"))
        d.exec("tap الرئيسية"); d.exec("wait 0.5"); d.studio(); d.studioTab("مشاريعي") // leave the Studio and come back
        d.waitFor("مشاريع حسابي (2)"); d.waitFor("مشروع الحساب"); d.waitFor("مشروع الهاتف")
        // Resetting the font first means that a loaded project's font 3 shows the load took
        // effect.
        st.fontIdx = 0
        d.exec("tap تحميل"); d.waitFor("تم تحميل المشروع: مشروع الحساب") // the newest account project
        assertEquals(3, st.fontIdx)
        d.exec("tap حذف"); d.waitFor("مشاريع حسابي (1)")
        assertFalse(Backend.rows("projects").any { it.optString("title") == "مشروع الحساب" })
        // After logout only the phone list remains, and the next load and delete act on the phone
        // project.
        Api.logout(ctx); d.waitForGone("مشاريع حسابي") // signed out: the phone's projects alone
        st.fontIdx = 0
        d.exec("tap تحميل"); d.exec("wait 0.5"); assertEquals(3, st.fontIdx)
        d.exec("tap حذف"); d.waitFor("مشاريع على هذا الهاتف (0)")
        assertEquals(0, projects(ctx).length())
    }

    @Test fun aTopicGivesVerseIdeasAndCustomiseLoadsThatVerse() {
        val d = launch(); d.studio(); d.studioTab("أفكار ✨")
        // Asking with an empty topic gives a prompt instead of ideas.
        d.exec("tap اقترح"); d.waitFor("اكتب موضوع الفيديو أولًا.")
        d.exec("type \"موضوع الفيديو\" الرزق"); d.exec("tap اقترح")
        d.waitFor("سورة الطلاق • آية 3")
        d.exec("tap \"خصص هذه الآية\""); d.waitFor("تم اختيار الآية في الاستوديو") // from Al-Fatiha, which has an ayah 3 too
        // The Studio switches to surah 65 and selects only ayah 3.
        assertEquals(65, st.surah); assertEquals(listOf(3), st.selected.map { it.n })
        d.exec("type \"موضوع الفيديو\" الطقس والمطر"); d.exec("tap اقترح"); d.waitFor("لم نعثر على اقتراح مطابق بعد")
        d.exec("tap الرئيسية"); d.exec("wait 0.5"); d.exec("tap الاستوديو"); d.exec("wait 0.5") // leave the Studio and come back
        // The chosen verse and selection survive leaving and reopening the Studio.
        d.waitFor("سورة الطلاق • آية 3"); assertEquals(listOf(3), st.selected.map { it.n })
    }

    @Test fun pixabaySearchPagesForAPlanThatAllowsItAndIsLockedOtherwise() {
        Backend.rows("profiles").first { it.optString("email") == "user@dalreren.test" }.put("plan", "pro")
        // Only requests logged after this index count as this test's.
        val start = synchronized(LocalHosts.log) { LocalHosts.log.size } // the hosts log requests as they come
        // Counts this test's logged requests whose text contains what, reading under the log's
        // lock.
        fun asked(what: String) = synchronized(LocalHosts.log) { LocalHosts.log.drop(start).count { what in it } }
        val d = launch(); d.signIn(); d.studio(); d.studioTab("Pixabay")
        d.waitFor("صور خلفيات من Pixabay"); d.exec("tap بحث")
        d.until { asked("assets/pixabay.com/mosque-18.png") > 0 } // a page of 18 thumbnails
        d.exec("tap \"رؤية المزيد\"")
        // Tapping for more pages fetches the later thumbnail.
        d.until { asked("assets/pixabay.com/mosque-24.png") > 0 }
        assertFalse(d.shows("لا نتائج"))
        // Logging out and clearing Plan.features leaves a plan without the feature, so the tab
        // shows as locked.
        Api.logout(ctx); Plan.features = emptySet() // a plan without premium backgrounds
        d.exec("wait 0.5"); d.waitFor("🔒 صور خلفيات من Pixabay"); d.waitFor("مكتبة الصور مفعلة في")
        val n = asked("pixabay-backgrounds")
        d.exec("tap بحث"); d.exec("wait 1")
        // While locked, tapping search sends no further pixabay-backgrounds request.
        assertEquals(n, asked("pixabay-backgrounds"))
    }

    @Test fun aRecitationSyncedByAyahTapsSavesListsPreviewsLoadsAndDeletes() {
        // With the permission already held, the RequestPermission contract answers true at once,
        // so recording starts without a dialog.
        shadowOf(ctx).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val d = launch(); d.studio()
        // Selects the whole of Al-Fatiha, seven ayahs, so that only two of them get recorded.
        d.studioTab("السورة"); d.exec("swipe up"); d.exec("wait 1"); d.exec("tap \"السورة كاملة\""); d.exec("wait 0.5")
        d.studioTab("تلاوتي 🎙")
        d.exec("tap \"▶ ابدأ التسجيل\""); d.waitFor("🔴 يسجّل")
        // About 1.5 s for each ayah, split by a tap on the next-ayah button, gives two recorded
        // ayahs.
        d.exec("wait 1.5"); d.exec("tap \"الآية التالية ▶\""); d.exec("wait 1.5")
        d.exec("tap \"إنهاء وتحليل ✓\"")
        d.waitFor("تم التسجيل"); d.waitFor("سجّلت 2 من 7 آية"); d.waitFor("تسجيلاتي المحفوظة (1)")
        val r = st.rec!!
        assertEquals(2, r.durs.size); assertTrue(r.durs[0] in 1.2..2.5)
        d.exec("tap \"▶ استماع\""); d.waitFor("■ إيقاف")
        d.waitFor("▶ استماع", 8) // the preview played to its end
        st.surah = 2; d.exec("wait 1") // another surah: the saved recording still knows its own
        d.exec("tap استخدام"); d.exec("wait 0.5")
        // Using the saved recording brings back its own surah 1, not the surah 2 set just before.
        assertEquals(1, st.recSurah)
        d.waitFor("الآيات المختارة الآن تختلف عن آيات التسجيل")
        d.exec("tap \"حذف التسجيل\""); d.waitFor("حذف هذا التسجيل؟"); d.exec("tap حذف")
        d.waitForGone("تسجيلاتي المحفوظة"); assertTrue(listRecs(ctx).isEmpty())
    }
}
