/*
 * Schedules or cancels an hourly repeating broadcast to `DhikrReceiver` and stores the choice in
 * preferences for `isOn`.
 */
package co.dalreren.native_

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

/** Hourly inexact dhikr reminder. */
object Reminders {
    fun set(c: Context, on: Boolean) {
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Request code 9 and the same Intent make the cancel match the PendingIntent that was set.
        val pi = PendingIntent.getBroadcast(c, 9, Intent(c, DhikrReceiver::class.java), PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        // The first alarm fires one hour from now. The system may shift or batch inexact alarms.
        if (on) am.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 3_600_000L, 3_600_000L, pi) else am.cancel(pi)
        c.getSharedPreferences("s", Context.MODE_PRIVATE).edit().putBoolean("dhikr", on).apply()
    }
    /**
     * Defaults to `false` until `set` has been called.
     */
    fun isOn(c: Context) = c.getSharedPreferences("s", Context.MODE_PRIVATE).getBoolean("dhikr", false)
}

/** Dhikr strings. */
val DHIKR = listOf("سبحان الله وبحمده، سبحان الله العظيم", "اللهم صلِّ وسلم على نبينا محمد", "لا حول ولا قوة إلا بالله", "أستغفر الله العظيم وأتوب إليه", "لا إله إلا الله وحده لا شريك له", "حسبي الله لا إله إلا هو عليه توكلت")
