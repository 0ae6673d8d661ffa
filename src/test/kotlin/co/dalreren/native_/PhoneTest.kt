package co.dalreren.native_

import android.Manifest
import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.widget.TextView
import com.google.android.gms.tasks.Tasks
import com.google.firebase.messaging.FirebaseMessaging
import host.Driver
import host.LocalHosts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.util.Calendar

/** What reaches the phone outside the app's screens: push messages, daily notifications, reboot, the home-screen widget. */
class PhoneTest : AppTest() {
    private val alarms get() = shadowOf(ctx.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private fun Notification.texts() = extras.getCharSequence(Notification.EXTRA_TITLE).toString() to extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    private fun signIn(d: Driver = launch()): Driver {
        d.signIn(); d.waitFor("تسجيل الخروج")
        return d
    }

    private fun Driver.until(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!ok()) { assertTrue(what, System.currentTimeMillis() < end); exec("wait 0.2") }
    }

    @Test fun pushIsTurnedOnWithTheTokenAndTopicsAndAMessageBecomesANotification() {
        val d = signIn()
        val fm = FirebaseMessaging.getInstance()
        d.until("token kept on sign-in") { Fcm.token(ctx) != null }
        assertEquals(Tasks.await(fm.token), Fcm.token(ctx))
        assertEquals(Fcm.TOPICS.toSet(), fm.subscribedTopics)
        d.exec("tap \"تفعيل الإشعارات\"")
        d.waitFor("الإشعارات مرفوضة من إعدادات الهاتف.")
        d.exec("grant POST_NOTIFICATIONS")
        d.exec("tap \"تفعيل الإشعارات\"")
        d.waitFor("تم تفعيل الإشعارات.")
        assertTrue(d.shows("مفعّلة — "))
        d.exec("push \"آية اليوم\" \"اقرأ سورة الكهف\"")
        assertEquals("آية اليوم" to "اقرأ سورة الكهف", posted.allNotifications.single().texts())
    }

    @Test fun aMessageTakesItsTextFromTheDataKeysAndOneWithNeitherShowsNothing() {
        val d = launch()
        d.exec("push"); d.exec("push \"\" \" \"")
        assertTrue(posted.allNotifications.isEmpty())
        d.exec("push data title=تذكير \"text=حان وقت الورد\"")
        assertEquals("تذكير" to "حان وقت الورد", posted.allNotifications.single().texts())
        d.exec("push data body=بلا_عنوان")
        assertTrue(posted.allNotifications.any { it.texts() == "آية ريلز" to "بلا_عنوان" })
    }

    @Test fun dailyAyahIsScheduledAtItsTimePostsTheCachedAyahAndComesBackAfterAReboot() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val d = signIn()
        d.exec("tap 09:00"); d.exec("time 07:30")
        assertTrue(d.shows("07:30"))
        d.exec("switch \"آية اليوم\"")
        val a = alarms.scheduledAlarms.single()
        val at = Calendar.getInstance().apply { timeInMillis = a.triggerAtMs }
        assertEquals(7 to 30, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        assertTrue(a.triggerAtMs - System.currentTimeMillis() in 1..AlarmManager.INTERVAL_DAY)
        assertEquals(AlarmManager.INTERVAL_DAY, a.intervalMs)
        val cache = ctx.getSharedPreferences("notif_ayah", 0)
        d.until("7 days cached") { cache.all.size == 7 }
        val today = Calendar.getInstance().let { it.get(Calendar.YEAR) * 1000 + it.get(Calendar.DAY_OF_YEAR) }.toString()
        d.exec("alarm")
        assertEquals("آية اليوم" to cache.getString(today, null), posted.getNotification(2).texts())
        assertTrue(posted.getNotification(2).texts().second.contains(" • آية "))
        d.exec("switch \"تذكير ذكر كل ساعة\"") // the hourly dhikr comes back after a reboot too
        d.exec("boot")
        assertEquals(listOf(a.triggerAtMs), alarms.scheduledAlarms.filter { it.intervalMs == AlarmManager.INTERVAL_DAY }.map { it.triggerAtMs })
        assertEquals(listOf(3_600_000L), alarms.scheduledAlarms.filter { it.intervalMs != AlarmManager.INTERVAL_DAY }.map { it.intervalMs })
        d.exec("switch \"آية اليوم\"")
        assertFalse(Notif.on(ctx, "daily"))
        assertEquals(listOf(3_600_000L), alarms.scheduledAlarms.map { it.intervalMs })
    }

    @Test fun openingTheAppWithTheDailyAyahOnRefillsTheNextSevenDays() {
        Notif.set(ctx, "daily", true)
        val d = launch()
        val cache = ctx.getSharedPreferences("notif_ayah", 0)
        d.until("7 days cached on opening") { cache.all.size == 7 }
    }

    @Test fun aSwitchWaitsForThePermissionAndTheVideoReminderPostsItsOwnText() {
        val d = signIn()
        d.exec("switch \"تذكير: اصنع فيديو اليوم\"")
        d.waitFor("لن تصلك التنبيهات قبل السماح بالإشعارات من إعدادات الهاتف.")
        assertTrue(alarms.scheduledAlarms.isEmpty())
        d.exec("grant POST_NOTIFICATIONS")
        d.exec("switch \"تذكير: اصنع فيديو اليوم\"")
        val at = Calendar.getInstance().apply { timeInMillis = alarms.scheduledAlarms.single().triggerAtMs }
        assertEquals(20 to 0, at.get(Calendar.HOUR_OF_DAY) to at.get(Calendar.MINUTE))
        d.exec("alarm")
        assertEquals("آية ريلز" to "تذكير: اصنع فيديو اليوم", posted.getNotification(3).texts())
    }

    @Test fun widgetShowsTheAyahOfTheDayFetchedOnceAndOpensTheApp() {
        val d = launch()
        d.waitFor(" • آية ") // the home screen's ayah of the day
        val t = d.texts()
        val ref = t.first { " • آية " in it }
        fun fetches() = synchronized(LocalHosts.log) { LocalHosts.log.count { "api.alquran.cloud/v1/ayah/" in it } }
        val before = fetches()
        d.exec("widget")
        val awm = shadowOf(AppWidgetManager.getInstance(ctx))
        val id = AppWidgetManager.getInstance(ctx).getAppWidgetIds(ComponentName(ctx, AyahWidget::class.java)).single()
        fun shown(v: Int) = awm.getViewFor(id).findViewById<TextView>(v)!!.text.toString()
        assertEquals(t[t.indexOf(ref) - 1] to ref, shown(R.id.wtext) to shown(R.id.wref))
        d.exec("widget")
        assertEquals(ref, shown(R.id.wref))
        assertEquals(before + 1, fetches())
        d.exec("widget tap")
        assertEquals(MainActivity::class.java.name, shadowOf(ctx).nextStartedActivity.component!!.className)
    }
}
