/*
 * Handles FCM callbacks: a new token is saved under "token" in the "fcm" preferences and
 * subscribed to every topic in Fcm.TOPICS, and an incoming message has its title and body read and
 * passed to Fcm.show.
 */
package co.dalreren.native_

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/** FCM الأصلي: يسجّل رمز الجهاز ويعرض إشعاراً عند وصول رسالة. */
class PushSvc : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        try {
            Fcm.init(this)
            getSharedPreferences("fcm", Context.MODE_PRIVATE).edit().putString("token", token).apply()
            for (s in Fcm.TOPICS) FirebaseMessaging.getInstance().subscribeToTopic(s)
        } catch (e: Exception) { }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val title = message.notification?.title ?: message.data["title"]
        // The body comes from the notification body, then data "body", then data "text".
        val body = message.notification?.body ?: message.data["body"] ?: message.data["text"]
        // Nothing is shown unless a title or body has text.
        if (title.isNullOrBlank() && body.isNullOrBlank()) return
        Fcm.show(this, title, body)
    }
}
