/*
 * register binds six RPC names to handlers that each require the caller's uid first, then read and
 * append JSON rows in Backend's tables through the small helpers. snapshot, mark and remind go
 * through mine, which raises unless the group exists and the caller is in its members table. Marks
 * and reminders match on the group's current date in its own timezone, so they stop counting once
 * that local day changes. create falls back to UTC for an unknown zone id and draws six-character
 * codes until none clashes, and join matches a trimmed code ignoring case.
 */
package host

import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.LocalDate
import java.time.ZoneId

/**
 * Stands in for the backend's dhikr-group functions (Supabase RPCs), on [Backend]'s tables (made on first use, so
 * Backend.reset() clears them; rows are not public): groups with an invite code and a timezone whose "today" counts,
 * members (owner/member), one "remembered today" mark and at most one reminder a member a day. No push is sent for a
 * reminder; it is recorded and shows in the snapshot. Errors are Arabic, as the app shows them verbatim.
 */
object DhikrRpcs {
    private const val CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
    private val random = SecureRandom()

    fun register(rpcs: MutableMap<String, (Backend.Caller, JSONObject) -> Any?>) {
        rpcs["get_my_dhikr_groups"] = { c, _ -> myGroups(c.requireUid()) }
        rpcs["create_dhikr_group"] = { c, a -> create(c.requireUid(), a) }
        rpcs["join_dhikr_group"] = { c, a -> join(c.requireUid(), a.optString("p_invite_code")) }
        rpcs["get_dhikr_group_snapshot"] = { c, a -> snapshot(c.requireUid(), a.optString("p_group_id")) }
        rpcs["record_group_dhikr"] = { c, a -> mark(c.requireUid(), a.optString("p_group_id")) }
        rpcs["send_dhikr_group_reminder"] = { c, a -> remind(c.requireUid(), a.optString("p_group_id"), a.optString("p_to_user")) }
    }

    private fun t(name: String) = Backend.tables.getOrPut(name) { mutableListOf() }
    private fun groups() = t("dhikr_groups")
    private fun add(table: String, row: JSONObject): JSONObject { t(table); return Backend.insertRow(table, row.put("is_public", false)) }
    private fun members(gid: String) = t("dhikr_group_members").filter { it.optString("group_id") == gid }
    private fun today(g: JSONObject) = LocalDate.now(ZoneId.of(g.getString("timezone"))).toString()
    private fun marked(g: JSONObject, uid: String) = t("dhikr_group_marks").any { it.optString("group_id") == g.getString("id") && it.optString("user_id") == uid && it.optString("day") == today(g) }
    private fun reminded(g: JSONObject, uid: String) = t("dhikr_group_reminders").any { it.optString("group_id") == g.getString("id") && it.optString("user_id") == uid && it.optString("day") == today(g) }
    private fun isMember(gid: String, uid: String) = members(gid).any { it.optString("user_id") == uid }

    /** The group, if the caller is one of its members. */
    private fun mine(uid: String, gid: String): JSONObject {
        val g = groups().firstOrNull { it.optString("id") == gid }
        if (g == null || !isMember(gid, uid)) Backend.raise("لست عضوًا في هذه المجموعة.")
        return g
    }

    private fun myGroups(uid: String) = JSONArray(t("dhikr_group_members").filter { it.optString("user_id") == uid }.map { m ->
        val g = groups().first { it.optString("id") == m.optString("group_id") }
        val all = members(g.getString("id"))
        JSONObject().put("group_id", g.getString("id")).put("group_name", g.getString("name")).put("invite_code", g.getString("invite_code"))
            .put("hide_member_names", g.getBoolean("hide_member_names")).put("member_count", all.size)
            .put("remembered_count", all.count { marked(g, it.getString("user_id")) }).put("member_role", m.getString("role"))
    })

    private fun create(uid: String, a: JSONObject): JSONObject {
        val name = a.optString("p_name").trim()
        if (name.length < 2) Backend.raise("اسم المجموعة من حرفين على الأقل.")
        val tz = a.optString("p_timezone").let { z -> if (z in ZoneId.getAvailableZoneIds()) z else "UTC" }
        var code: String
        do code = (1..6).map { CODE_CHARS[random.nextInt(CODE_CHARS.length)] }.joinToString("") while (groups().any { it.optString("invite_code") == code })
        val g = add("dhikr_groups", JSONObject().put("name", name).put("invite_code", code)
            .put("hide_member_names", a.optBoolean("p_hide_member_names")).put("timezone", tz).put("user_id", uid))
        addMember(g.getString("id"), uid, "owner")
        return JSONObject().put("group_id", g.getString("id")).put("invite_code", code)
    }

    private fun addMember(gid: String, uid: String, role: String) {
        add("dhikr_group_members", JSONObject().put("group_id", gid).put("user_id", uid).put("role", role))
    }

    private fun join(uid: String, code: String): JSONObject {
        val g = groups().firstOrNull { it.optString("invite_code").equals(code.trim(), ignoreCase = true) }
            ?: Backend.raise("كود الدعوة غير صحيح.")
        if (isMember(g.getString("id"), uid)) Backend.raise("أنت عضو في هذه المجموعة بالفعل.")
        addMember(g.getString("id"), uid, "member")
        return JSONObject().put("group_id", g.getString("id"))
    }

    private fun snapshot(uid: String, gid: String): JSONObject {
        val g = mine(uid, gid)
        val hide = g.getBoolean("hide_member_names")
        val all = members(gid)
        val list = all.map { m ->
            val id = m.getString("user_id")
            val name = Backend.profile(id)?.optString("display_name").orEmpty().ifBlank { "عضو" }
            // Hidden names: the others' names are not sent at all.
            JSONObject().put("userId", id).put("displayName", if (hide && id != uid) "" else name).put("role", m.getString("role"))
                .put("rememberedToday", marked(g, id)).put("remindedToday", reminded(g, id))
        }
        return JSONObject().put("group", JSONObject().put("id", gid).put("name", g.getString("name")).put("inviteCode", g.getString("invite_code"))
                .put("hideMemberNames", hide).put("timezone", g.getString("timezone")))
            .put("memberCount", all.size).put("rememberedCount", list.count { it.getBoolean("rememberedToday") })
            .put("myRememberedToday", marked(g, uid)).put("members", JSONArray(list))
    }

    private fun mark(uid: String, gid: String): JSONObject {
        val g = mine(uid, gid)
        if (marked(g, uid)) Backend.raise("سجّلت ذكرك في هذه المجموعة اليوم بالفعل.")
        add("dhikr_group_marks", JSONObject().put("group_id", gid).put("user_id", uid).put("day", today(g)))
        return JSONObject().put("day", today(g))
    }

    private fun remind(uid: String, gid: String, to: String): JSONObject {
        val g = mine(uid, gid)
        if (to == uid || !isMember(gid, to)) Backend.raise("لا يمكن تذكير هذا العضو.")
        if (marked(g, to)) Backend.raise("ذكر هذا العضو الله اليوم بالفعل.")
        if (reminded(g, to)) Backend.raise("تم تذكير هذا العضو اليوم بالفعل.")
        add("dhikr_group_reminders", JSONObject().put("group_id", gid).put("user_id", to).put("from_user", uid).put("day", today(g)))
        return JSONObject().put("reminded", to)
    }
}
