package co.dalreren.native_

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

// On boot: re-register the scheduled notifications and start a background prefetch.
class BootReceiver : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        // This call runs synchronously, before the prefetch thread starts.
        Notif.scheduleAll(c)
        if (Reminders.isOn(c)) Reminders.set(c, true) // the hourly dhikr alarm is lost on reboot too
        // goAsync() keeps the receiver alive until finish(), so the prefetch isn't
        // killed the moment onReceive returns — same pattern as AyahWidget.onUpdate.
        val pending = goAsync()
        Thread {
            // finally releases the broadcast even if the prefetch throws.
            try { Notif.prefetch(c) } finally { pending.finish() }
        }.start()
    }
}
