package co.dalreren.native_

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM الأصلي: يسجّل رمز الجهاز ويعرض إشعاراً عند وصول رسالة. */
class PushSvc : FirebaseMessagingService() {
    override fun onNewToken(t: String) {
        // Any failure while storing the token or subscribing is swallowed.
        try {
            Fcm.init(this)
            getSharedPreferences("fcm", Context.MODE_PRIVATE).edit().putString("token", t).apply()
            for (s in Fcm.TOPICS) FirebaseMessaging.getInstance().subscribeToTopic(s)
        } catch (e: Exception) { }
    }

    override fun onMessageReceived(m: RemoteMessage) {
        val title = m.notification?.title ?: m.data["title"]
        // Falls back from the notification body to data "body", then data "text".
        val body = m.notification?.body ?: m.data["body"] ?: m.data["text"]
        // Nothing is shown when title and body are both blank.
        if (title.isNullOrBlank() && body.isNullOrBlank()) return
        Fcm.show(this, title, body)
    }
}
