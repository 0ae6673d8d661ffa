package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (Google Maven only): a plain
 * android.app.Service the app extends.
 *  - onCreate: if this install's token (FirebaseMessaging stand-in) has not been handed to a service
 *    yet, it is made if needed and passed to [onNewToken], once per install. Nothing starts the
 *    service by itself: the host creates it (Robolectric.buildService(...).create()) at app start, as
 *    FCM would on first launch.
 *  - [onMessageReceived] is public: a host delivers a push by calling it with RemoteMessage(...) on a
 *    created instance (FCM calls it on a worker thread; the stand-in runs it where the host calls it).
 *  - Not bindable.
 */
open class FirebaseMessagingService : Service() {

    override fun onCreate() {
        super.onCreate()
        FirebaseMessaging.forContext(this).takeUndeliveredToken()?.let { onNewToken(it) }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /** A new token for this install: the app sends it to its server. */
    open fun onNewToken(token: String) {}

    /** A push message for the app. */
    open fun onMessageReceived(message: RemoteMessage) {}
}
