package host

import host.Backend.raise
import org.json.JSONObject
import java.security.SecureRandom
import java.time.ZoneId
import java.util.Base64

/**
 * Stands in for Telegram and the app's bot: the backend's `telegram-account` function (actions status, start, save,
 * unlink) and the bot's side of linking. `start` gives a deep link https://t.me/<BOT>?start=<token>; the account is
 * linked when the person opens it in Telegram and presses Start, which a run does with [follow] (the launcher's
 * `telegram <username>`). State: table telegram_links keyed by user_id {linked, telegram_username, notify_exports,
 * notify_announcements, daily_ayah, daily_ayah_time "HH:MM:SS", daily_ayah_timezone, start_token, chat_id}.
 */
object TelegramHost {
    const val BOT = "AyahReelsBot"
    private val random = SecureRandom()
    private val HIDDEN = setOf("start_token", "chat_id")

    fun register() {
        Backend.fns["telegram-account"] = { c, b -> account(c.requireUid(), b) }
    }

    fun link(uid: String): JSONObject = Backend.rows("telegram_links").firstOrNull { it.optString("user_id") == uid }
        ?: Backend.insertRow("telegram_links", JSONObject().put("user_id", uid).put("linked", false).put("notify_exports", true)
            .put("notify_announcements", true).put("daily_ayah", false).put("daily_ayah_time", "09:00:00"))

    private fun shown(l: JSONObject) = JSONObject(l, l.keys().asSequence().filter { it !in HIDDEN }.toList().toTypedArray())

    private fun account(uid: String, b: JSONObject): JSONObject {
        val l = link(uid)
        return when (b.optString("action")) {
            "status" -> JSONObject().put("linked", l.optBoolean("linked")).put("link", shown(l))
            "start" -> if (l.optBoolean("linked")) JSONObject().put("already", true) else {
                val token = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(12).also(random::nextBytes))
                l.put("start_token", token)
                JSONObject().put("link", "https://t.me/$BOT?start=$token")
            }
            "save" -> {
                if (!l.optBoolean("linked")) raise("telegram not linked")
                for (k in listOf("notify_exports", "notify_announcements", "daily_ayah")) if (b.has(k)) l.put(k, b.getBoolean(k))
                if (b.has("daily_ayah_time")) {
                    val t = b.getString("daily_ayah_time")
                    if (!Regex("([01]\\d|2[0-3]):[0-5]\\d").matches(t)) raise("invalid daily_ayah_time")
                    l.put("daily_ayah_time", "$t:00")
                }
                if (b.has("daily_ayah_timezone")) l.put("daily_ayah_timezone",
                    b.getString("daily_ayah_timezone").also { runCatching { ZoneId.of(it) }.getOrNull() ?: raise("invalid timezone") })
                JSONObject().put("ok", true).put("link", shown(l))
            }
            "unlink" -> {
                l.put("linked", false).apply { remove("telegram_username"); remove("chat_id"); remove("start_token") }
                JSONObject().put("ok", true)
            }
            else -> Backend.fail(400, "bad_request", "unknown action")
        }
    }

    /** The person opens [deepLink] in Telegram as @[username] and presses Start: the bot links the account. */
    fun follow(deepLink: String, username: String) = synchronized(Backend) {
        val token = deepLink.substringAfter("?start=", "")
        val l = Backend.rows("telegram_links").firstOrNull { token.isNotEmpty() && it.optString("start_token") == token }
            ?: error("the bot knows no link $deepLink")
        l.put("linked", true).put("telegram_username", username.removePrefix("@")).put("chat_id", 1_000_000L + random.nextInt(1_000_000))
        l.remove("start_token")
    }
}
