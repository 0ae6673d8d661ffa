/*
 * Passes the group's id to loadSnap and stores its result in snap, then stores loadGroups' result
 * in groups and sets loaded only in that second callback.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

suspend fun loadGroupSnapAndGroups(group: DGroup, snap: MutableState<JSONObject?>, groups: MutableState<List<DGroup>>, loaded: MutableState<Boolean>) {
    loadSnap(group.id) { snap.value = it }
    loadGroups { groups.value = it; loaded.value = true }
}
