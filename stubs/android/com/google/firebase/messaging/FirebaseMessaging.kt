package com.google.firebase.messaging

import android.app.ActivityThread
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

/**
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Google Maven only). No Google service is
 * reached; everything is local to the install, kept in the SharedPreferences file [PREFS]:
 *  - the registration token: made once per install (random, "standin:<uuid>") on first use;
 *    `FirebaseMessaging.getInstance().token` is a Task<String> that is already complete (`Tasks.await(...)`);
 *  - the app's FirebaseMessagingService gets that token in onNewToken once per install, when an
 *    instance of it is first created (see FirebaseMessagingService);
 *  - subscribeToTopic records the topic (see [subscribedTopics]) and returns a completed Task
 *    (failed with IllegalArgumentException for a name outside [a-zA-Z0-9-_.~%]{1,900}).
 * Messages are delivered by a host calling the app service's onMessageReceived(RemoteMessage(...)).
 */
class FirebaseMessaging private constructor(private val context: Context) {

    /** This install's token (getToken()). */
    val token: Task<String> get() = Tasks.forResult(currentToken())

    fun subscribeToTopic(topic: String): Task<Void?> {
        if (!TOPIC.matches(topic)) return Tasks.forException(IllegalArgumentException("Invalid topic name: $topic"))
        synchronized(LOCK) {
            val set = prefs().getStringSet(KEY_TOPICS, emptySet())!!.toMutableSet()
            if (set.add(topic)) prefs().edit().putStringSet(KEY_TOPICS, set).apply()
        }
        return Tasks.forResult(null)
    }

    /** Stand-in only: the topics subscribed so far on this install. */
    val subscribedTopics: Set<String> get() = synchronized(LOCK) { prefs().getStringSet(KEY_TOPICS, emptySet())!!.toSet() }

    internal fun currentToken(): String = synchronized(LOCK) {
        prefs().getString(KEY_TOKEN, null) ?: ("standin:" + UUID.randomUUID()).also {
            prefs().edit().putString(KEY_TOKEN, it).putBoolean(KEY_DELIVERED, false).apply()
        }
    }

    /** The token if no FirebaseMessagingService has been given it yet on this install (and marks it given), else null. */
    internal fun takeUndeliveredToken(): String? = synchronized(LOCK) {
        val t = currentToken()
        if (prefs().getBoolean(KEY_DELIVERED, false)) null
        else t.also { prefs().edit().putBoolean(KEY_DELIVERED, true).apply() }
    }

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    companion object {
        /** The stand-in's SharedPreferences file. */
        const val PREFS = "firebase_messaging_standin"
        private const val KEY_TOKEN = "token"
        private const val KEY_DELIVERED = "token_delivered"
        private const val KEY_TOPICS = "topics"
        private val TOPIC = Regex("[a-zA-Z0-9-_.~%]{1,900}")
        private val LOCK = Any()
        private var instance: FirebaseMessaging? = null

        /** The instance for the running application (a new Application, e.g. the next Robolectric test, gets a new one). */
        @JvmStatic
        fun getInstance(): FirebaseMessaging = forContext(
            ActivityThread.currentApplication() ?: error("FirebaseMessaging: no Application is running"))

        internal fun forContext(context: Context): FirebaseMessaging = synchronized(LOCK) {
            val app = context.applicationContext ?: context
            instance?.takeIf { it.context === app } ?: FirebaseMessaging(app).also { instance = it }
        }
    }
}
