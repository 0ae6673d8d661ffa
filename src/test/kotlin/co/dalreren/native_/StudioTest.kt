package co.dalreren.native_

import androidx.activity.compose.ActivityResultHost
import androidx.compose.ui.graphics.Color
import host.Backend
import host.Driver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File

/** The Studio editor: preview, player, undo, and the surah, background, font, display and template tabs. */
class StudioTest : StudioBase() {
    @Test fun opensWithAyahsSelectedAndPlaysChangesSurahAndUndoes() {
        var player: android.media.MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { p, _ -> player = p }
        val d = launch(); d.studio()
        assertTrue(d.shows(st.ayahs[0].text)) // the verse text is in the preview
        d.until { st.segMap != null } // the reciter's word timings, which the highlight follows
        assertEquals(listOf(0.0, 0.25, 0.5, 0.75), wordStartsFor(st.ayahs[0].text, st.segMap!![1]))
        d.exec("tap \"1. سُورَةُ الفاتحة\""); d.exec("wait 0.5"); d.exec("tap \"سُورَةُ البقرة\"")
        d.waitFor("سورة البقرة • آية 1"); d.waitFor("الآية 1 من 286")
        d.exec("tap <"); d.waitFor("سورة الفاتحة • آية 1") // undo: the earlier surah and its single ayah
        d.until { st.selected.size == 1 && st.selected[0].n == 1 }
        d.exec("tap >"); d.waitFor("سورة البقرة • آية 1") // redo
        d.waitFor("الآية 1 من 286")
        d.exec("scroll ▶"); d.exec("tap ▶"); d.waitFor("❚❚")
        d.waitFor("الآية 2 من 286") // each ayah's audio ends and the next one plays
        d.exec("tap الآية") // repeat this ayah
        val at = st.current; d.exec("wait 2.5")
        assertEquals(at, st.current)
        d.exec("tap 1.5x"); assertEquals(1.5f, st.speed)
        d.exec("tap ❚❚"); d.waitFor("▶"); assertFalse(st.playing)
        d.exec("tap 2x"); d.exec("tap ▶"); assertEquals(2f, Shadow.extract<host.PhonePlayer>(player).params.speed) // resumes at the new speed
        d.exec("tap ⏭"); d.waitFor("الآية ${at + 2} من 286")
        d.exec("tap ■"); d.exec("wait 0.5"); assertFalse(st.playing); assertEquals(0, st.pos)
    }

    @Test fun aLockedBackgroundShowsTheLockForAFreePlanAndAnOwnImageBecomesTheBackground() {
        Backend.rows("profiles").first { it.optString("email") == "user@dalreren.test" }.put("plan", "free")
        val d = launch(); d.signIn(); d.studio()
        d.studioTab("الخلفية")
        d.waitFor("🔒 فيديو أمواج البحر الساكنة")
        d.exec("tap \"🔒 فيديو أمواج البحر الساكنة\"")
        d.waitFor("هذه الخلفية تتطلب صلاحية «خلفيات مميزة»")
        assertNull(st.bgVid)
        d.exec("tap \"🎬 أمواج هادئة\""); d.exec("wait 0.5")
        assertEquals("https://localhost/storage/v1/object/public/assets/bg/waves.mp4", st.bgVid)
        val png = File(ctx.cacheDir, "mine.png").apply { writeBytes(Backend.solidPng("#aa3355")) }
        ActivityResultHost.answer = { i -> if (i.type == "image/*") android.app.Activity.RESULT_OK to android.content.Intent().setData(android.net.Uri.fromFile(png)) else null }
        d.exec("tap \"🖼 صورة\""); d.waitFor("✓ صورة من هاتفك")
        ActivityResultHost.answer = null
        assertTrue(st.bgUrl!!.startsWith(ctx.filesDir.path)); assertNull(st.bgVid)
        d.exec("wait 1"); assertTrue(bmpCache["${st.bgUrl}#2"] != null) // the preview decoded it
        d.exec("tap إزالة"); d.waitForGone("✓ صورة من هاتفك"); assertNull(st.bgUrl)
    }

    @Test fun aSiteFontLoadsAndABuiltInFontReplacesIt() {
        Backend.rows("profiles").first { it.optString("email") == "user@dalreren.test" }.put("plan", "basic") // a plan with the premium fonts
        val d = launch(); d.signIn(); d.studio()
        d.studioTab("الخط")
        d.waitFor("نسخ الموقع"); d.exec("tap \"نسخ الموقع\"")
        d.waitFor("✓") // the font file was downloaded and read
        assertTrue(st.siteFontTf != null)
        d.exec("tap Cairo"); d.exec("wait 0.5")
        assertEquals(1, st.fontIdx); assertNull(st.siteFont)
    }

    @Test fun displayOptionsChangeThePreview() {
        val d = launch(); d.studio()
        d.studioTab("العرض")
        d.exec("tap \"مربع — إنستغرام\""); d.waitFor("\u200e1080 × 1080")
        d.exec("tap \"🔎 اقتراب\""); assertEquals("zoomIn", st.entry)
        d.exec("scroll \"🌧️ مطر\""); d.exec("tap \"🌧️ مطر\"")
        st.playAt(Pl(), 0) // playing: the ambient preview starts
        d.exec("wait 1")
        assertTrue(File(ctx.cacheDir, "amb_prev.wav").length() > 44)
    }

    @Test fun templatesApplyTheirLookAndSavedLooksComeBack() {
        val d = launch(); d.studio()
        assertTrue(TEMPLATES.all { (it.third[0] as Int) in FONT_RES.indices })
        d.studioTab("القوالب")
        d.waitFor("🌐 ذهبي بإطار"); d.exec("tap \"🌐 ذهبي بإطار\"")
        d.waitFor("تم تطبيق القالب: ذهبي بإطار")
        assertTrue(st.frame); assertEquals("royal", st.frameStyle); assertEquals(FONT_NAMES.indexOf("El Messiri"), st.fontIdx)
        d.exec("type \"اسم الستايل الحالي\" ستايلي"); d.exec("tap \"حفظ الستايل الحالي\""); d.waitFor("ستايلي")
        d.exec("scroll \"👑 ملكي\""); d.exec("tap \"👑 ملكي\""); d.exec("wait 0.5")
        assertEquals(Color(0xFFFFD700), st.textColor); assertEquals(1.33f, st.fontScale)
        d.waitFor("سورة الفاتحة • آية 1") // the preview draws with the template's font
        d.exec("scroll تطبيق"); d.exec("tap تطبيق"); d.exec("wait 0.5")
        assertEquals(Color(0xFFD4A93C), st.textColor); assertEquals("royal", st.frameStyle)
        d.exec("tap حذف"); d.waitForGone("ستايلي")
    }
}

/** A fresh Studio (its state outlives a test in the sandbox) and the steps to reach its tabs. */
abstract class StudioBase : AppTest() {
    @Before fun freshStudio() { studioState = null; pendingSettings = null; thumbMem.clear(); host.phoneMicrophone() }

    val st get() = studioState!!

    /** Opens the Studio tab and waits for its first ayah. */
    fun Driver.studio() { waitFor("الاستوديو"); exec("tap الاستوديو"); exec("wait 0.5"); waitFor("سورة الفاتحة • آية 1") }

    /** Lets the app work until [cond] holds (10 s at most). */
    fun Driver.until(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) { assertTrue("condition not met; screen: ${texts()}", System.currentTimeMillis() < end); exec("wait 0.2") }
    }

    /** Opens one of the Studio's ten tabs: the tab row is below the preview, and the later tabs lie beyond its edge. */
    fun Driver.studioTab(name: String) {
        repeat(8) { exec("swipe down") }; exec("swipe up"); exec("swipe up"); exec("wait 1") // from the top of the Studio
        val row = listOf("السورة", "القارئ", "الخلفية", "الخط", "العرض", "القوالب", "مشاريعي", "أفكار ✨", "Pixabay", "تلاوتي 🎙")
        if (row.indexOf(name) >= 4) { exec("swipe right الخلفية"); exec("wait 1") }
        if (row.indexOf(name) >= 7) { exec("swipe right مشاريعي"); exec("wait 1") }
        exec("tap \"$name\""); exec("wait 0.5")
    }
}
