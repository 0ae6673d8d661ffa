package co.dalreren.native_

import org.json.JSONObject

// Records the user's dhikr for the group today.
internal suspend fun recordGroupDhikr(group: DGroup): String =
    Api.rpc("record_group_dhikr", JSONObject().put("p_group_id", group.id).toString())
