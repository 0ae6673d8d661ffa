package host

import host.Backend.Caller
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONObject.NULL
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Stands in for the admin panel's server functions of the app's Supabase project (security-definer RPCs that check
 * profiles.role = 'admin' and refuse everyone else with admin_forbidden). Backend registers [rpcs].
 *  - admin_get_analytics: counts computed from the tables (users, new users this week, projects, saved videos,
 *    videos used this month, visible announcements, suggestions, users per plan).
 *  - admin_list_users: every profile, newest first.
 *  - admin_add_video_credits {p_user_id, p_amount 1..1000}: adds to profiles.extra_credits, answers the new balance.
 *  - admin_update_app_settings {p_settings}: values arrive as text and keep each setting's type (boolean, number, text).
 *  - admin_get_telegram_settings: the seed's telegram_settings (bot, channel) and how many telegram_links rows are linked.
 */
object AdminRpcs {
    private fun admin(f: (Caller, JSONObject) -> Any?): (Caller, JSONObject) -> Any? = { c, a ->
        c.requireUid()
        if (!c.admin) Backend.fail(403, "42501", "admin_forbidden")
        f(c, a)
    }
    private fun rows(t: String) = Backend.tables[t].orEmpty()

    val rpcs: Map<String, (Caller, JSONObject) -> Any?> = mapOf(
        "admin_get_analytics" to admin { _, _ ->
            val users = rows("profiles")
            val month = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1).toString()
            val week = Instant.now().minus(7, ChronoUnit.DAYS).toString()
            JSONObject().put("users", users.size).put("admins", users.count { it.optString("role") == "admin" })
                .put("new_users_7d", users.count { it.optString("created_at") >= week })
                .put("projects", rows("projects").size).put("saved_videos", rows("saved_videos").size)
                .put("videos_this_month", rows("video_usage").count { it.optString("status") == "used" && it.optString("created_at") >= month })
                .put("active_announcements", rows("announcements").count { it.optBoolean("is_active") })
                .put("suggestions", rows("suggestions").size)
                .put("plans", JSONObject(users.groupingBy { if (it.isNull("plan")) "free" else it.optString("plan") }.eachCount()))
        },
        "admin_list_users" to admin { _, _ ->
            JSONArray(rows("profiles").sortedByDescending { it.optString("created_at") }.map { JSONObject(it.toString()) })
        },
        "admin_add_video_credits" to admin { _, a ->
            val n = a.optInt("p_amount")
            if (n !in 1..1000) Backend.raise("p_amount must be between 1 and 1000")
            val p = Backend.profile(a.optString("p_user_id")) ?: Backend.raise("user not found")
            p.put("extra_credits", p.optInt("extra_credits") + n).put("updated_at", Backend.now())
            p.getInt("extra_credits")
        },
        "admin_update_app_settings" to admin { _, a ->
            val s = a.optJSONObject("p_settings") ?: Backend.raise("p_settings must be an object")
            val st = Backend.settings
            val typed = s.keys().asSequence().associateWith { k ->
                val v = s.get(k); val t = v.toString().trim()
                when {
                    v == NULL -> NULL
                    st.opt(k) is Boolean -> t.toBooleanStrictOrNull() ?: Backend.raise("$k must be true or false")
                    st.opt(k) is Number -> t.toLongOrNull() ?: t.toDoubleOrNull() ?: Backend.raise("$k must be a number")
                    else -> v.toString()
                }
            }
            typed.forEach { (k, v) -> st.put(k, v) }
            JSONObject(st.toString())
        },
        "admin_get_telegram_settings" to admin { _, _ ->
            JSONObject((Backend.seed.optJSONObject("telegram_settings") ?: JSONObject()).toString())
                .put("linked_users", rows("telegram_links").count { it.optBoolean("linked") })
        },
    )
}
