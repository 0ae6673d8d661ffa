/*
 * Exercises the dhikr groups flow with two accounts on one Driver: signing up, creating and
 * joining a group by invite code, marking today and reminding. Results are checked on screen and
 * in Backend's tables. The helpers chain screens in a fixed order: signUp ends on the groups list,
 * open waits until a group's detail has loaded, and signOut backs out to the account screen. rpc
 * calls Backend's registered handler directly as a given user, so a test can set up a group, or
 * act as another phone, without the screen.
 */
package co.dalreren.native_

import android.content.Intent
import host.Backend
import host.Driver
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DhikrTest : AppTest() {
    private val user = "00000000-0000-4000-8000-000000000002"
    private val admin = "00000000-0000-4000-8000-000000000001"

    private fun Driver.signUp(name: String, email: String) {
        exec("tap \"ليس لديك حساب؟ سجّل الآن\"")
        exec("type الاسم $name"); exec("type \"البريد الإلكتروني\" $email")
        exec("type \"كلمة المرور\" secret12"); exec("type \"تأكيد كلمة المرور\" secret12")
        exec("tap \"إنشاء الحساب وتفعيل التجربة\"")
        groups()
    }

    /** From the account screen to the groups list. */
    private fun Driver.groups() { waitFor("مجموعات الذكر"); exec("tap \"مجموعات الذكر\""); waitFor("إنشاء مجموعة جديدة") }

    /**
     * Waits up to 10 s for the invite code label, then for the refresh button, before the detail
     * counts as loaded.
     */
    private fun Driver.open(group: String) { waitFor(group); exec("tap \"$group\""); waitFor("كود الدعوة", 10); waitFor("تحديث") }

    private fun Driver.signOut() { exec("tap رجوع"); exec("tap رجوع"); waitFor("تسجيل الخروج"); exec("tap \"تسجيل الخروج\""); waitFor("دخول بالبريد") }

    /** The seed user signed in, on the groups list. */
    private fun seedUser(): Driver = launch().apply {
        signIn(); groups()
    }

    /**
     * getValue throws if no handler is registered under name, and the result is cast to
     * JSONObject.
     */
    private fun rpc(uid: String, name: String, args: JSONObject) = Backend.rpcs.getValue(name)(Backend.Caller(uid, false), args) as JSONObject

    @Test fun twoUsersShareAGroupMarkTodayAndRemind() {
        val d = launch()
        d.waitFor("حسابي"); d.exec("tap حسابي"); d.exec("wait 0.5")
        d.signUp("سارة", "sara@example.com")
        d.exec("type \"اسم المجموعة\" \"أهل الذكر\""); d.exec("tap إنشاء")
        d.waitFor("تم إنشاء المجموعة.")
        d.open("أهل الذكر")
        val t = d.texts()
        // The code is the text just before the share button, with its left-to-right marks trimmed.
        val code = t[t.indexOf("مشاركة الكود") - 1].trim('\u200e')
        assertEquals(6, code.length)
        d.exec("tap \"مشاركة الكود\"")
        val share = shadowOf(ctx).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertTrue(share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("«أهل الذكر» في آية ريلز بهذا الكود: $code"))
        d.signOut()

        d.signUp("علي", "ali@example.com")
        // Joining with the lowercased code shows that the code is matched regardless of case.
        d.exec("type \"كود الدعوة\" ${code.lowercase()}"); d.exec("tap انضمام")
        d.waitFor("تم الانضمام إلى المجموعة.")
        assertTrue(d.shows("0 / 2"))
        d.open("أهل الذكر")
        assertTrue(d.shows("سارة") && d.shows("علي (أنت)"))
        d.exec("tap \"ذكرت الله اليوم\"")
        d.waitFor("جزاك الله خيرًا، تم تسجيل ذكرك اليوم.")
        // One of the two members has now marked today.
        assertTrue(d.shows("1 / 2") && d.shows("✓ سجّلت ذكرك اليوم"))
        d.exec("tap ذكّره")
        d.waitFor("تم إرسال التذكير."); d.waitFor("تم التذكير")
        d.exec("tap \"تم التذكير\""); d.exec("wait 0.5") // disabled: nothing is sent again
        assertEquals(1, Backend.rows("dhikr_group_reminders").size)
        d.signOut()

        d.exec("type \"البريد الإلكتروني\" sara@example.com"); d.exec("type \"كلمة المرور\" secret12"); d.exec("tap \"دخول بالبريد\"")
        d.groups()
        d.waitFor("1 / 2")
        d.open("أهل الذكر")
        // The creator now sees the other member as done and the creator's own row as not yet done.
        assertTrue(d.shows("علي") && d.shows("ذكر الله اليوم") && d.shows("سارة (أنت)") && d.shows("لم يسجّل اليوم"))
    }

    @Test fun formsAndServerRefuseBadNamesAndCodes() {
        val d = seedUser()
        d.exec("type \"اسم المجموعة\" \" ب \""); d.exec("tap إنشاء")
        // Once trimmed, the name is one letter, so the screen refuses it.
        d.waitFor("اسم المجموعة من حرفين على الأقل.")
        assertTrue(Backend.tables["dhikr_groups"].isNullOrEmpty()) // nothing was sent
        d.exec("tap انضمام")
        // An empty code is refused before any call.
        d.waitFor("اكتب كود الدعوة.")
        d.exec("type \"كود الدعوة\" ZZZZZZ"); d.exec("tap انضمام")
        d.waitFor("كود الدعوة غير صحيح.")
        assertTrue(d.shows("ZZZZZZ")) // kept for another try
        val code = rpc(admin, "create_dhikr_group", JSONObject().put("p_name", "الإدارة")).getString("invite_code")
        d.exec("type \"كود الدعوة\" $code"); d.exec("tap انضمام"); d.waitFor("تم الانضمام إلى المجموعة.")
        // Joining the same group again is refused because the user is already a member.
        d.exec("type \"كود الدعوة\" $code"); d.exec("tap انضمام"); d.waitFor("أنت عضو في هذه المجموعة بالفعل.")
    }

    @Test fun markAndReminderOnceADayAndHiddenNames() {
        val gid = rpc(admin, "create_dhikr_group", JSONObject().put("p_name", "سرّية").put("p_hide_member_names", true)
            .put("p_timezone", "Asia/Riyadh")).getString("group_id")
        rpc(user, "join_dhikr_group", JSONObject().put("p_invite_code", Backend.rows("dhikr_groups").single().getString("invite_code")))
        val d = seedUser()
        d.open("سرّية")
        assertTrue(d.shows("أسماء الأعضاء مخفية في هذه المجموعة. يظهر العدد فقط."))
        // With names hidden, neither the other member's name nor the remind button shows.
        assertFalse(d.shows("مدير المنصة") || d.shows("ذكّره"))
        runBlocking { recordGroupDhikr(DGroup(gid, "سرّية", "", true, 2, 0, "member")) } // from another phone
        d.exec("tap \"ذكرت الله اليوم\"") // this screen is stale
        // The server refuses a second mark for the same day even though the screen had not caught
        // up.
        d.waitFor("سجّلت ذكرك في هذه المجموعة اليوم بالفعل.")
        d.exec("tap تحديث"); d.waitFor("✓ سجّلت ذكرك اليوم")
        // After refresh, the mark from the other phone counts, giving one of two.
        assertTrue(d.shows("1 / 2"))
    }
}
