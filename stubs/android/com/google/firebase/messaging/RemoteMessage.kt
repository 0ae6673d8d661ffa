package com.google.firebase.messaging

/**
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (Google Maven only): a push message with its
 * data payload and optional notification part. The public constructor lets a host build one and hand
 * it to the app's FirebaseMessagingService.onMessageReceived.
 */
class RemoteMessage(
    data: Map<String, String> = emptyMap(),
    val notification: Notification? = null,
) {
    /** The data payload (key/value strings). */
    val data: Map<String, String> = LinkedHashMap(data)

    /** The notification part of a message. */
    class Notification(val title: String?, val body: String?)
}
