package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class GroupSnapLoader(private val group: DGroup, private val snapState: MutableState<JSONObject?>, private val isOpen: () -> Boolean) {
    /**
     * Loads the snapshot for this group's ID into the given state, unless another group was opened meanwhile.
     */
    suspend fun run() = loadSnap(group.id) { if (isOpen()) snapState.value = it }
}
