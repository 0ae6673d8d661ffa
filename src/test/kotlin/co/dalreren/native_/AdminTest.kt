/*
 * Drives the admin tab as the seeded admin and checks that each action lands in Backend and shows
 * back in the app, and that the role gate and the input checks hold. adminAt launches, signs in
 * and opens one section. The Driver extensions chain the tab's steps: confirm accepts a dialog and
 * dismisses its result, form fills one input dialog, and after reads the text that follows a
 * label. The last test skips the screen and calls the input handlers directly, with an ask
 * callback that records each dialog.
 */
package co.dalreren.native_

import host.Backend
import host.Driver
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AdminTest : AppTest() {
    private val admin = "00000000-0000-4000-8000-000000000001"
    private val user = "00000000-0000-4000-8000-000000000002"

    /** Signs the admin in and opens the admin tab on [section]. */
    private fun adminAt(section: String): Driver {
        val d = launch()
        d.signIn("admin@dalreren.test", "admin123")
        d.section(section)
        return d
    }

    private fun Driver.section(name: String) {
        waitFor("الإدارة"); exec("tap الإدارة"); exec("wait 0.5")
        waitFor("لوحة الإدارة"); exec("tap $name"); exec("wait 0.5")
    }

    /** Confirms the open dialog and dismisses the result [answer]. */
    private fun Driver.confirm(answer: String) {
        // The order is: accept, wait for the result, dismiss it and let it go. This way the next
        // step sees the refreshed list rather than the dialog.
        exec("tap متابعة"); waitFor(answer); exec("tap حسنًا"); waitForGone(answer); exec("wait 0.3")
    }

    private fun Driver.form(label: String, value: String) {
        waitFor(label); exec("type \"$label\" $value"); exec("tap حسنًا")
    }

    /**
     * lastIndexOf takes the final exact match, so a label that is also a tab title resolves to the
     * data row below it.
     */
    private fun Driver.after(label: String) = texts().let { it[it.lastIndexOf(label) + 1] }

    @Test fun adminTabLoadsEachSectionFromTheServerAndTheGateShowsWhenTheRoleIsGone() {
        val d = adminAt("الباقات")
        d.waitFor("الاحترافية (pro)")
        d.exec("tap الإعلانات"); d.waitFor("جرّب استوديو الفيديو القرآني وشاركنا رأيك.")
        d.exec("tap الإعدادات"); d.waitFor("وضع الصيانة")
        // The admin is demoted in Backend mid-session. The next section load must show the refusal
        // and no user rows, so the role is checked when a section loads, not only at sign-in.
        Backend.profile(admin)!!.put("role", "user")
        d.exec("tap المستخدمون")
        d.waitFor("غير مصرح بالدخول للأدمن")
        assertFalse(d.shows("user@dalreren.test"))
    }

    @Test fun changingAUsersPlanAndAddingCreditsShowInTheirAccountCard() {
        Backend.profile(admin)!!.put("created_at", "2020-01-01T00:00:00Z") // newest first: the user's row leads
        val d = adminAt("المستخدمون")
        d.waitFor("user@dalreren.test")
        d.exec("tap \"تغيير الباقة\""); d.waitFor("تغيير باقة أحمد")
        d.exec("tap الاحترافية")
        d.waitFor("سيتم تغيير باقة أحمد (user@dalreren.test) من free إلى pro.")
        d.confirm("تم تغيير الباقة إلى pro")
        d.exec("tap \"إضافة رصيد\"")
        d.form("عدد الفيديوهات", "5")
        d.waitFor("سيتم إضافة 5 فيديو إلى رصيد المستخدم أحمد (user@dalreren.test).")
        d.confirm("تمت الإضافة. الرصيد الآن: 5")
        d.waitFor("الباقة: pro • رصيد إضافي: 5")

        d.exec("tap حسابي"); d.exec("wait 0.5"); d.exec("tap \"تسجيل الخروج\""); d.waitFor("دخول بالبريد")
        d.signIn("user@dalreren.test", "user123")
        d.waitFor("0 / 100")
        assertTrue(d.shows("الاحترافية"))
        // 100 from the pro plan with none used, plus 5 extra credits, gives 105.
        assertEquals("105", d.after("المتبقي"))
        assertEquals("5", d.after("رصيد إضافي"))
        assertTrue(Plan.allows("premium_backgrounds")) // Pixabay's backgrounds are open to it now
        assertFalse(d.shows("الإدارة"))
    }

    @Test fun editingAPlansLimitAndActiveFlagShowsOnThePlanCards() {
        val d = adminAt("الباقات")
        d.waitFor("مجانية (free)")
        d.exec("tap الحد") // the first row: free, 2 a month
        d.form("عدد الفيديوهات شهريًا", "250")
        // The preview shows the old limit, 2, and the new one, 250.
        d.waitFor("الحد الشهري من 2 إلى 250")
        d.confirm("تم حفظ الباقة free")
        // The card reads back the saved limit along with the unchanged retention and active state.
        d.waitFor("الحد الشهري: 250 • الاحتفاظ: 3 يوم • مفعّلة")
        d.exec("tap تعطيل") // now the first row is trial
        d.waitFor("تعطيل الباقة")
        d.confirm("تم حفظ الباقة trial")
        assertFalse(Backend.rows("video_plans").first { it.getString("plan_key") == "trial" }.getBoolean("is_active"))

        d.exec("tap الرئيسية"); d.exec("wait 0.5"); d.exec("swipe up"); d.exec("swipe up")
        // The left-to-right mark before the number matches how the home plan card prints it in
        // this right-to-left layout.
        d.waitFor("\u200e250")
        assertTrue(d.shows("مجانية"))
        assertFalse(d.shows("تجربة"))
    }

    @Test fun publishedAnnouncementShowsOnHomeHidingRemovesItAndDeletingAsksFirst() {
        val d = adminAt("الإعلانات")
        d.exec("tap \"＋ إعلان جديد\"")
        d.form("العنوان", "تحديث")
        d.form("النص", "أضفنا خطوطًا جديدة")
        d.waitFor("«تحديث»")
        d.confirm("تم نشر الإعلان")
        // Opens home, scrolls, and waits for the seeded announcement as proof that the list
        // loaded, then checks for the new one.
        fun home(shown: Boolean) {
            d.exec("tap الرئيسية"); d.exec("wait 0.5"); d.exec("swipe up"); d.exec("wait 1")
            d.waitFor("جرّب استوديو الفيديو القرآني وشاركنا رأيك.")
            assertEquals(shown, d.shows("أضفنا خطوطًا جديدة"))
        }
        home(true)
        d.section("الإعلانات")
        d.waitFor("أضفنا خطوطًا جديدة")
        d.exec("tap إخفاء") // newest first
        d.waitFor("«تحديث» سيصبح مخفيًا عن المستخدمين.")
        d.confirm("تم إخفاء الإعلان")
        home(false)
        d.section("الإعلانات")
        d.waitFor("مخفي")
        d.exec("tap حذف")
        d.waitFor("سيتم حذف «تحديث» نهائيًا ولا يمكن التراجع.")
        d.exec("tap إلغاء"); d.exec("wait 0.5")
        assertEquals(2, Backend.rows("announcements").size)
        d.exec("tap حذف")
        d.confirm("تم حذف الإعلان")
        assertEquals(listOf("أهلًا بك"), Backend.rows("announcements").map { it.getString("title") })
    }

    @Test fun maintenanceModeSavedInSettingsIsWhatTheAppReadsBeforeAnExport() {
        val d = adminAt("الإعدادات")
        d.waitFor("وضع الصيانة")
        // Saving with no edits is refused before anything is sent.
        d.exec("tap \"حفظ الإعدادات\""); d.waitFor("لم تعدّل أي إعداد."); d.exec("tap إلغاء")
        d.exec("type \"أقصى عدد آيات في الفيديو\" كثير")
        // A non-number in a numeric setting is refused, and the message names the setting.
        d.exec("tap \"حفظ الإعدادات\""); d.waitFor("«أقصى عدد آيات في الفيديو» يجب أن يكون رقمًا."); d.exec("tap إلغاء")
        d.exec("type \"أقصى عدد آيات في الفيديو\" 20")
        d.exec("switch \"وضع الصيانة\"")
        d.exec("tap \"حفظ الإعدادات\"")
        d.waitFor("وضع الصيانة: true")
        d.confirm("تم حفظ الإعدادات")
        // the Studio's export reads get_app_settings: maintenance_mode blocks non-admins, max_ayahs_per_video caps a video
        Api.logout(ctx)
        runBlocking { Api.login("user@dalreren.test", "user123", ctx) }
        val s = JSONObject(runBlocking { Api.rpc("get_app_settings") })
        assertTrue(s.optBoolean("maintenance_mode"))
        assertEquals(20, s.optInt("max_ayahs_per_video"))
    }

    @Test fun analyticsTelegramAndAssetsShowWhatTheServerHolds() {
        Backend.insertRow("video_usage", JSONObject().put("user_id", user).put("status", "used"))
        Backend.insertRow("assets", JSONObject().put("kind", "background_image").put("path", "bg/sea.jpg").put("title", "بحر").put("required_feature", "premium_backgrounds"))
        Backend.insertRow("assets", JSONObject().put("kind", "font").put("path", "fonts/amiri.ttf").put("title", "أميري"))
        host.TelegramHost.link(user) // the user opened the Telegram card but did not link
        val d = adminAt("الإحصائيات")
        d.waitFor("فيديوهات هذا الشهر")
        // One used row gives 1 video this month. The two seeded profiles give 2 users, both on
        // free.
        assertEquals("\u200e1", d.after("فيديوهات هذا الشهر"))
        assertEquals("\u200e2", d.after("المستخدمون"))
        assertEquals("\u200e2", d.after("free"))
        d.exec("tap تيليجرام"); d.waitFor("@AyahReelsBot")
        assertEquals("\u200e@ayahreels", d.after("قناة النشر"))
        // The link record above is not marked linked, so 0 accounts count.
        assertEquals("\u200e0", d.after("الحسابات المرتبطة"))
        d.exec("tap الخلفيات"); d.waitFor("بحر")
        assertTrue(d.shows("صورة • خلفيات مميزة"))
        // Each tab lists only its own asset kind: the backgrounds tab hides the font and the fonts
        // tab hides the background.
        assertFalse(d.shows("أميري"))
        d.exec("tap الخطوط"); d.waitFor("أميري")
        assertFalse(d.shows("بحر"))
    }

    @Test fun nonAdminsGetNoAdminTab() {
        val d = launch()
        d.signIn("user@dalreren.test", "user123")
        d.exec("wait 1")
        assertFalse(d.shows("الإدارة"))
    }

    @Test fun formsRejectOutOfRangeNumbersAndBlankAnnouncements() {
        val asked = mutableListOf<Triple<String, String, suspend () -> String>>()
        // Records each (title, body, action) instead of showing a dialog. last() reads the title
        // and body, and run() runs the action.
        val ask: (String, String, suspend () -> String) -> Unit = { t, b, a -> asked += Triple(t, b, a) }
        fun last() = asked.last().let { it.first to it.second }
        fun run() = runBlocking { asked.last().third() }
        val p = JSONObject().put("plan_key", "free").put("display_name", "مجانية")
        // Zero, a value over 1000, a decimal and a word are all refused. Each gets an action that
        // does nothing but return its fixed text.
        for (v in listOf("0", "1001", "2.5", "خمسة")) {
            UsersWAmountInput(ask, "أحمد", "user@dalreren.test", user)(v)
            assertEquals("خطأ" to "أدخل رقمًا صحيحًا بين 1 و1000", last()); assertEquals("لم يتم تنفيذ شيء", run())
        }
        UsersWAmountInput(ask, "أحمد", "user@dalreren.test", user)("1000")
        assertEquals("إضافة رصيد", last().first)
        for (v in listOf("-1", "100001", "")) {
            // -1, 100001 and an empty string are refused, and 100000 below is the largest accepted
            // limit.
            PlanLimitInput(ask, 3, true, 2, "free", p)(v); assertEquals("خطأ" to "أدخل رقمًا صحيحًا", last())
        }
        PlanLimitInput(ask, 3, true, 2, "free", p)("100000")
        assertEquals("تعديل باقة مجانية" to "الحد الشهري من 2 إلى 100000", last())
        // Retention runs up to 3650: -1 and 3651 are refused, and 3650 is accepted from the old
        // value 3.
        for (v in listOf("-1", "3651")) {
            PlanRetentionInput(ask, 2, true, 3, "free", p)(v); assertEquals("خطأ" to "أدخل رقمًا صحيحًا", last())
            assertEquals("لم يتم تنفيذ شيء", run())
        }
        PlanRetentionInput(ask, 2, true, 3, "free", p)("3650")
        assertEquals("تعديل باقة مجانية" to "أيام الاحتفاظ من 3 إلى 3650", last())
        // A blank title is refused, and here the action returns an empty string rather than the
        // fixed text.
        AnnouncementPublish(" ", ask)("نص"); assertEquals("خطأ" to "العنوان والنص مطلوبان", last()); assertEquals("", run())
        AnnouncementPublish("عنوان", ask)(" "); assertEquals("خطأ" to "العنوان والنص مطلوبان", last())
        // Spaces around the title and the text are trimmed in the preview.
        AnnouncementPublish(" عنوان ", ask)(" نص ")
        assertEquals("نشر إعلان" to "سيظهر للمستخدمين فورًا:\n«عنوان»\nنص", last())
    }
}
