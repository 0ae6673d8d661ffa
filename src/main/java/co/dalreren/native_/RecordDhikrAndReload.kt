/*
 * Records today's dhikr for the group, then refreshes the group snapshot and the group list, and
 * sets the thanks message only after all three steps finish.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun recordDhikrAndReload(
    group: DGroup,
    snap: MutableState<JSONObject?>,
    groups: MutableState<List<DGroup>>,
    loaded: MutableState<Boolean>,
    msg: MutableState<String>,
) {
    Api.retry { recordGroupDhikr(group) }
    loadSnap(group.id) { snap.value = it }
    loadGroups { groups.value = it; loaded.value = true }
    msg.value = "جزاك الله خيرًا، تم تسجيل ذكرك اليوم."
}
