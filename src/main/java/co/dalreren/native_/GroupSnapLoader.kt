package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupSnapLoader(private val group: DGroup, private val snapState: MutableState<JSONObject?>) {
    /**
     * Loads the snapshot for this group's ID into the given state.
     */
    suspend fun run() = loadSnap(group.id) { snapState.value = it }
}
