/*
 * On each broadcast, posts a reminder notification whose text is chosen from DHIKR by the current
 * hour, and whose tap opens MainActivity.
 */
package co.dalreren.native_

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build

class DhikrReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notification channels exist only from API 26, so older versions use the channel-less
        // builder below.
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(
            android.app.NotificationChannel("dhikr", "ذكر كل ساعة", android.app.NotificationManager.IMPORTANCE_DEFAULT)
        )
        val open = android.app.PendingIntent.getActivity(
            c, 0,
            android.content.Intent(c, MainActivity::class.java),
            android.app.PendingIntent.FLAG_IMMUTABLE
        )
        // The text index is whole hours since the epoch modulo DHIKR.size; for example, hour 7
        // with 5 entries picks index 2.
        val n = (if (Build.VERSION.SDK_INT >= 26) android.app.Notification.Builder(c, "dhikr")
                 else android.app.Notification.Builder(c))
            .setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("آية ريلز")
            .setContentText(DHIKR[((System.currentTimeMillis() / 3_600_000) % DHIKR.size).toInt()])
            .setContentIntent(open)
            .setAutoCancel(true)
            .build()
        // The fixed id 1 makes each new reminder replace the previous one instead of stacking.
        nm.notify(1, n)
    }
}
