/*
 * Tests the Telegram card in the account screen against the TelegramHost fake: linking through the
 * bot's start link, saving the notification and daily-ayah settings, unlinking, and the replies
 * when checking too early or linking twice. Each test signs in through the helper first. link()
 * reads the stored link record for the test user, and the assertions compare that record with what
 * the screen shows.
 */
package co.dalreren.native_

import android.content.Intent
import host.Driver
import host.TelegramHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.TimeZone

class TelegramTest : AppTest() {
    /**
     * The id of the signed-in test user, whose link record link() reads.
     */
    private val user = "00000000-0000-4000-8000-000000000002"

    private fun signIn(d: Driver = launch()): Driver {
        // The card's link prompt shows once sign-in is done, and the extra second lets the card
        // finish loading.
        d.signIn(); d.waitFor("اربط حسابك بالبوت"); d.exec("wait 1")
        return d
    }

    private fun link() = TelegramHost.link(user)

    @Test fun linkThroughTheBotSaveTheDailyAyahTimeAndUnlink() {
        val d = signIn()
        d.exec("tap \"ربط الحساب\""); d.waitFor("افتح الرابط وأرسل /start ثم عد وحدّث.")
        d.exec("tap \"افتح البوت\"")
        // Opening the bot starts a VIEW intent that the test inspects rather than follows.
        val open = shadowOf(ctx).peekNextStartedActivity()
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertTrue(open.dataString!!.startsWith("https://t.me/${TelegramHost.BOT}?start="))
        // The driver completes the link on the bot's side as quran_fan.
        d.exec("telegram quran_fan")
        d.exec("tap \"تحققت من الربط\""); d.waitFor("تم ربط الحساب ✅")
        assertTrue(d.shows("مربوط (@quran_fan)"))
        d.exec("switch \"إشعار عند انتهاء التصدير\""); d.waitFor("تم الحفظ ✅")
        // The switch turned export notifications off, and the record holds false.
        assertFalse(link().getBoolean("notify_exports"))
        d.exec("switch \"آية اليوم\" 2"); d.exec("tap تغيير"); d.exec("time 07:05") // the second: the phone's own card comes first
        d.waitFor("\u200e07:05  (${TimeZone.getDefault().id})")
        // The chosen time is stored with seconds, as HH:mm:ss.
        assertEquals("07:05:00", link().getString("daily_ayah_time"))
        assertTrue(link().getBoolean("daily_ayah"))
        val next = launch() // a later start reads it back
        next.waitFor("حسابي"); next.exec("tap حسابي"); next.waitFor("\u200e07:05"); next.exec("wait 1")
        next.exec("tap \"فصل الحساب\""); next.waitFor("تم فصل الحساب.")
        assertTrue(next.shows("ربط الحساب"))
        // Unlinking clears both the linked flag and the stored username.
        assertFalse(link().getBoolean("linked") || link().has("telegram_username"))
    }

    @Test fun checkingBeforeTelegramSaysNotYetAndStartingWhenLinkedSaysAlready() {
        val d = signIn()
        d.exec("tap \"ربط الحساب\""); d.waitFor("افتح البوت")
        // Checking before the bot was used reports the link as not yet done.
        d.exec("tap \"تحققت من الربط\""); d.waitFor("لم يكتمل الربط بعد.")
        d.exec("tap \"افتح البوت\""); d.exec("telegram quran_fan") // linked meanwhile, the card not yet checked
        // Starting a link when the account is already linked is answered with the already-linked
        // message.
        d.exec("tap \"ربط الحساب\""); d.waitFor("حسابك مرتبط بالفعل.")
    }
}
