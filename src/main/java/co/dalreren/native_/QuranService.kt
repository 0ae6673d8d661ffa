/*
 * Keeps playback alive as a foreground service and mirrors QPlayer's state in one notification.
 * start launches the service, and onStartCommand promotes it with that notification; show reposts
 * under the same ID only once a surah is set; stop ends the service and cancels it. nm registers
 * the "quran" channel before note builds against it.
 */
package co.dalreren.native_

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

/** خدمة المقدّمة لتشغيل المصحف: تُبقي التلاوة حيّة في الخلفية وتعرض ما يُتلى الآن في إشعار. */
class QuranService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // A service started through startForegroundService must call startForeground promptly.
        startForeground(ID, note(this))
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 7

        /**
         * Any exception from the start call is swallowed.
         */
        fun start(c: Context) { try { c.startForegroundService(Intent(c, QuranService::class.java)) } catch (_: Exception) {} }

        /** يحدّث الإشعار بالسورة والآية وحالة التشغيل. */
        fun show(c: Context) { if (QPlayer.surah > 0) nm(c).notify(ID, note(c)) }

        fun stop(c: Context) { c.stopService(Intent(c, QuranService::class.java)); nm(c).cancel(ID) }

        private fun nm(c: Context): NotificationManager {
            val m = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            m.createNotificationChannel(NotificationChannel("quran", "تشغيل المصحف", NotificationManager.IMPORTANCE_LOW))
            return m
        }

        private fun note(c: Context): Notification {
            nm(c)
            val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            // getOrNull gives null for an empty list or out-of-range index, so the text falls back
            // to the reciter name.
            val ayah = QPlayer.ayahs.getOrNull(QPlayer.idx)?.n
            // Ongoing only while playing, so a paused notification can be swiped away.
            return Notification.Builder(c, "quran")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(QPlayer.surahName.ifBlank { "آية ريلز" })
                .setContentText((if (QPlayer.playing) "▶ " else "⏸ ") + (ayah?.let { "آية $it" } ?: QPlayer.reciter.name))
                .setContentIntent(open)
                .setOngoing(QPlayer.playing)
                .build()
        }
    }
}
