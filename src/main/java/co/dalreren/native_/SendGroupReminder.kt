package co.dalreren.native_

import org.json.JSONObject

// Sends a reminder to another member of the group.
internal suspend fun sendGroupReminder(group: DGroup, uid: String): String =
    Api.rpc("send_dhikr_group_reminder", JSONObject().put("p_group_id", group.id).put("p_to_user", uid).toString())
