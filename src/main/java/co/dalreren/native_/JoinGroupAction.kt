/*
 * Joins a group through JoinGroupCall wrapped in Api.retry, clears the invite code, reloads groups
 * into shared state, marks them loaded and posts a success message.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class JoinGroupAction(
    private val codeState: MutableState<String>, private val groupsState: MutableState<List<DGroup>>,
    private val loadedState: MutableState<Boolean>, private val msgState: MutableState<String>
) {
    suspend fun run() {
        Api.retry { JoinGroupCall(codeState)() }; codeState.value = ""
        loadGroups { groupsState.value = it; loadedState.value = true }; msgState.value = "تم الانضمام إلى المجموعة."
    }
}
