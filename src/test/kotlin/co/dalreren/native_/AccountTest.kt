/*
 * Drives the account tab of the running app through a Driver and checks each result both on screen
 * and in what Backend stored, which activities started and which alarms and notifications exist.
 * signIn launches a Driver, or takes one already launched, signs in through the form and returns
 * only once the account screen has loaded. Tests that seed usage rows or profile fields do so
 * before signIn, so the first load already sees them. name() and count() then read back the stored
 * display name and the exact on-screen matches.
 */
package co.dalreren.native_

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import host.Backend
import host.Driver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CompletableFuture

class AccountTest : AppTest() {
    private val user = "00000000-0000-4000-8000-000000000002"

    /** Starts the app, signs in on the account tab and waits for the account screen. */
    private fun signIn(email: String = "user@dalreren.test", pw: String = "user123", d: Driver = launch()): Driver {
        d.signIn(email, pw)
        // Both texts must show, because the sign-out label alone would not prove that the quota
        // had loaded.
        d.waitFor("تسجيل الخروج"); d.waitFor("يتجدد الرصيد في")
        return d
    }

    private fun name() = Backend.profile(user)!!.getString("display_name")
    /**
     * This uses exact equality, unlike shows(), which matches substrings, so two copies of the
     * follow heading count as 2.
     */
    private fun count(d: Driver, text: String) = d.texts().count { it == text }

    @Test fun hubShowsTheAccountOpensTheSiteAndSignsOutForGood() {
        val d = signIn()
        for (t in listOf("user@dalreren.test", "أحمد", "🔔 إشعارات الموبايل", "مجموعات الذكر", "تذكير ذكر كل ساعة",
            "التنبيهات على الهاتف", "Telegram", "تابعنا", "💬 شاركنا رأيك في الميزات الجديدة", "آية ريلز • النسخة 0.74"))
            assertTrue(t, d.shows(t))
        d.exec("tap \"سياسة الخصوصية\"")
        // This holds the activity start that the tap recorded, and the link must leave as an
        // ACTION_VIEW intent.
        val open = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("https://app.example/privacy", open.dataString)
        d.exec("tap \"تسجيل الخروج\"")
        d.waitFor("دخول بالبريد")
        assertNull(Api.uid)
        // A fresh launch still lands on the sign-in form, so the sign-out holds across app starts.
        val next = launch()
        next.waitFor("حسابي"); next.exec("tap حسابي"); next.exec("wait 0.5")
        assertTrue(next.shows("دخول بالبريد"))
    }

    @Test fun planCardShowsThePlanThisMonthsUseAndTheDetails() {
        // One row is used and one is reserved, and the 2 / 2 below shows that a reserved credit
        // counts against the month like a used one.
        for (s in listOf("used", "reserved")) Backend.insertRow("video_usage", JSONObject().put("user_id", user).put("status", s))
        Backend.profile(user)!!.put("extra_credits", 3)
        val d = signIn()
        d.waitFor("مجانية")
        assertTrue(d.shows("2 / 2"))
        val t = d.texts()
        // Values follow their labels in texts() order: 0 left of the plan's 2, plus 3 extra
        // credits, gives 3.
        assertEquals("3", t[t.indexOf("المتبقي") + 1]) // none of the plan's + 3 extra
        assertEquals("3", t[t.indexOf("رصيد إضافي") + 1])
        d.exec("tap \"تفاصيل أكثر\"")
        d.waitFor("monthly_limit")
        d.exec("tap \"إخفاء التفاصيل\"")
        d.waitForGone("monthly_limit")
    }

    @Test fun anAdminsQuotaFollowsItsPlan() {
        val d = signIn("admin@dalreren.test", "admin123")
        d.waitFor("0 / 2")
        assertTrue(d.shows("مجانية")); assertFalse(d.shows("فيديوهات غير محدودة هذا الشهر"))
        d.exec("tap الرئيسية"); d.waitFor("أهلًا، مدير المنصة"); d.exec("wait 1")
        val t = d.texts() // the seed's project is the user's, not the admin's
        // On the home screen each number comes just before its label, hence index - 1: 2 are left
        // on the free plan because the admin has used none.
        assertEquals(listOf("2", "0"), listOf("المتبقي", "مشاريعي").map { t[t.indexOf(it) - 1] })
    }

    @Test fun nameAndPasswordChangesReachTheServer() {
        val d = signIn()
        d.exec("type الاسم س"); d.exec("tap حفظ")
        // The one-letter name is refused on the phone, and name() confirms that nothing reached
        // the server.
        d.waitFor("اكتب اسمًا من حرفين على الأقل.")
        assertEquals("أحمد", name())
        d.exec("type الاسم سارة"); d.exec("tap حفظ")
        d.waitFor("تم حفظ الاسم.")
        d.waitForGone("أحمد") // the card shows the reloaded name
        assertEquals("سارة", name())

        d.exec("type \"كلمة المرور الجديدة\" newpass1"); d.exec("type \"تأكيد كلمة المرور\" newpass1")
        d.exec("tap \"تغيير كلمة المرور\"")
        d.waitFor("تم تغيير كلمة المرور.")
        d.exec("tap \"تسجيل الخروج\"")
        d.waitFor("دخول بالبريد")
        d.exec("type \"البريد الإلكتروني\" user@dalreren.test"); d.exec("type \"كلمة المرور\" user123")
        d.exec("tap \"دخول بالبريد\"")
        // The old password now fails and the new one signs in, so the change was stored.
        d.waitFor("البريد أو كلمة المرور غير صحيحة.")
        d.exec("type \"كلمة المرور\" newpass1"); d.exec("tap \"دخول بالبريد\"")
        d.waitFor("تسجيل الخروج")
    }

    @Test fun passwordIsCheckedBeforeItIsSent() {
        val d = signIn()
        fun change(p1: String, p2: String, answer: String) {
            d.exec("type \"كلمة المرور الجديدة\" $p1"); d.exec("type \"تأكيد كلمة المرور\" $p2")
            d.exec("tap \"تغيير كلمة المرور\"")
            d.waitFor(answer)
        }
        change("abc", "abc", "كلمة المرور 6 أحرف على الأقل.")
        change("newpass1", "newpass2", "كلمتا المرور غير متطابقتين.")
    }

    @Test fun cacheCardShowsItsSizeAndClears() {
        val url = "https://localhost/storage/v1/object/public/assets/bg.jpg"
        Backend.objects["assets/bg.jpg"] = "image/jpeg" to ByteArray(3 * 1024 * 1024)
        val d = launch()
        // three callers at once (the player, the waveform, a prefetch) each get the whole file
        (1..3).map { CompletableFuture.supplyAsync { DiskCache.get(url) } }.forEach { assertEquals(3L * 1024 * 1024, it.get().length()) }
        signIn(d = d)
        // 3 × 1024 × 1024 bytes in the cache show as 3 MB of the 400 MB limit.
        d.waitFor("3 MB من 400 MB")
        d.exec("tap مسح")
        d.waitFor("0 MB من 400 MB")
        // A null peek shows that the file itself was removed, not only the shown size.
        assertNull(DiskCache.peek(url))
    }

    @Test fun hourlyReminderSchedulesTheAlarmThatPostsTheDhikr() {
        // The permission is granted before the switch is turned on; the next test leaves it
        // refused.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val d = signIn()
        d.exec("switch \"تذكير ذكر كل ساعة\"")
        val alarms = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        val a = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, a.type)
        // 60 × 60 × 1000 ms is one hour between repeats.
        assertEquals(3_600_000L, a.interval)
        // Firing the alarm must post notification 1 with a text taken from DHIKR.
        d.exec("alarm")
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertTrue(n.extras.getCharSequence(Notification.EXTRA_TEXT).toString() in DHIKR)
        d.exec("switch \"تذكير ذكر كل ساعة\"")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        assertFalse(Reminders.isOn(ctx))
    }

    /**
     * Without the notification permission granted, turning the switch on schedules nothing and
     * leaves the stored flag off.
     */
    @Test fun reminderStaysOffWhenNotificationsAreRefused() {
        val d = signIn()
        d.exec("switch \"تذكير ذكر كل ساعة\""); d.exec("wait 0.3")
        assertTrue(shadowOf(ctx.getSystemService(AlarmManager::class.java)).scheduledAlarms.isEmpty())
        assertFalse(Reminders.isOn(ctx))
    }

    @Test fun socialRowOpensTheAccountsAndTheFollowPopupShowsOnce() {
        val d = signIn()
        d.exec("tap f")
        assertEquals(URL_FACEBOOK, shadowOf(ctx).nextStartedActivity.dataString)
        FollowPrompt.trigger(); d.exec("wait 0.5")
        assertEquals(2, count(d, "تابعنا")) // the row and the popup
        d.exec("wait 8")
        // After 8 seconds only the row's heading remains, because the popup closed itself.
        assertEquals(1, count(d, "تابعنا"))
        FollowPrompt.trigger(); d.exec("wait 0.5")
        assertEquals(1, count(d, "تابعنا"))
    }

    @Test fun feedbackFromThePromptAndTheCardLandsAtTheServer() {
        val d = signIn()
        FeedbackPrompt.trigger("التحميل بدون إنترنت")
        d.waitFor("عجبك التحميل؟")
        d.exec("tap إرسال")
        d.waitForGone("عجبك التحميل؟")
        FeedbackPrompt.trigger("التحميل بدون إنترنت"); d.exec("wait 0.3")
        assertFalse(d.shows("عجبك التحميل؟")) // asked once per feature
        d.exec("tap \"إرسال اقتراح\"")
        // The first star gives 1/5. The prompt's answer above was sent without a rating, so its
        // row reads 0/5.
        d.exec("tap ☆")
        d.exec("type \"رأيك أو اقتراحك\" الخطوط جميلة")
        d.exec("tap إرسال")
        d.waitFor("تم الإرسال — شكراً لك")
        val rows = Backend.rows("suggestions")
        assertEquals(listOf("[رأي في ميزة: التحميل بدون إنترنت ⭐0/5] من: فاعل خير ()\n",
            "[رأي في ميزة: المصحف (المشغل) ⭐1/5] من: فاعل خير ()\nالخطوط جميلة"), rows.map { it.getString("message") })
        // Both rows carry the signed-in user's id.
        assertTrue(rows.all { it.getString("user_id") == user })
    }

    @Test fun deleteAccountStaysDisabled() {
        val d = signIn()
        assertTrue(d.shows("غير متاح حاليًا: الميزة قيد المراجعة الأمنية ولم تُفعَّل بعد."))
        d.exec("tap \"حذف حسابي نهائيًا\""); d.exec("wait 0.3")
        // Tapping delete opens neither the typed confirmation nor the warning, and the profile
        // still exists.
        assertFalse(d.shows("اكتب كلمة «حذف»") || d.texts().any { it.startsWith("سيتم حذف حسابك") })
        assertNotNull(Backend.profile(user))
    }
}
