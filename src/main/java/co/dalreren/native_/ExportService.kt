/*
 * Runs the video export as a foreground service whose notification shows progress and carries a
 * cancel button. The companion drives it: start brings the service up, and onStartCommand then
 * posts the first notification at 0%. update reposts that same notification with new progress, and
 * stop ends the service and removes the notification. Cancelling, whether from the notification
 * button or by calling cancel, sets the shared EXPORT_CANCEL flag and cancels the running export
 * job.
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

/** طلب إلغاء التصدير: يقرؤه المُصدّر عند كل تقدّم فيتوقف. */
@Volatile var EXPORT_CANCEL = false

/** خدمة المقدّمة أثناء التصدير: إشعار بالتقدّم وزر إلغاء، فيكمل الترميز والتطبيق في الخلفية. */
class ExportService : Service() {
    override fun onBind(i: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        // The notification's cancel button delivers an intent with the CANCEL action back to this
        // service, so that case cancels the export instead of starting the foreground notification
        // again.
        if (i?.action == CANCEL) cancel(this) else startForeground(ID, note(this, 0f, "جارٍ التصدير…"))
        // START_NOT_STICKY stops the system from recreating the service after it is killed, since
        // it would come back with no export running.
        return START_NOT_STICKY
    }

    companion object {
        private const val ID = 9
        private const val CANCEL = "co.dalreren.native_.EXPORT_CANCEL"

        /**
         * Any exception from starting the service is swallowed, so the export goes on without a
         * notification.
         */
        fun start(c: Context) { try { c.startForegroundService(Intent(c, ExportService::class.java)) } catch (_: Exception) {} }

        /**
         * Posting under the same ID replaces the current notification instead of stacking a new
         * one, and any error is ignored.
         */
        fun update(c: Context, f: Float, m: String) { try { nm(c).notify(ID, note(c, f, m)) } catch (_: Exception) {} }

        /** يطلب الإيقاف ويلغي مهمة التصدير الجارية (يُفرَج عن حجز الرصيد في نهايتها). */
        fun cancel(c: Context) { EXPORT_CANCEL = true; studioState?.expJob?.cancel() }

        /**
         * Stopping the service does not remove its last notification, so the notification is
         * cancelled by ID as well.
         */
        fun stop(c: Context) { c.stopService(Intent(c, ExportService::class.java)); nm(c).cancel(ID) }

        private fun nm(c: Context): NotificationManager {
            val m = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            // The channel is created on every call. Creating a channel that already exists with
            // the same ID changes nothing, so repeated calls do no harm.
            m.createNotificationChannel(NotificationChannel("export", "تصدير الفيديو", NotificationManager.IMPORTANCE_LOW))
            return m
        }

        private fun note(c: Context, f: Float, m: String): Notification {
            // Called only so the "export" channel exists before the builder uses it.
            nm(c)
            val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            // The request code 1 differs from the 0 used by the open intent, so the two pending
            // intents stay separate.
            val stop = PendingIntent.getService(c, 1, Intent(c, ExportService::class.java).setAction(CANCEL), PendingIntent.FLAG_IMMUTABLE)
            // The fraction is clamped before it is scaled. For example, 0.456 gives 45, and -0.2
            // gives 0.
            val pct = (f.coerceIn(0f, 1f) * 100).toInt()
            return Notification.Builder(c, "export")
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle("تصدير الفيديو \u200E$pct%")
                .setContentText(m)
                .setProgress(100, pct, false)
                .setContentIntent(open)
                .setOngoing(true)
                .addAction(Notification.Action.Builder(null, "إلغاء", stop).build())
                .build()
        }
    }
}
