/*
 * Creates a group through CreateGroupCall wrapped in Api.retry, then resets the name and hide
 * fields, reloads groups into shared state, marks them loaded and posts a success message.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class CreateGroupAction(
    private val nameState: MutableState<String>, private val hideState: MutableState<Boolean>, private val groupsState: MutableState<List<DGroup>>,
    private val loadedState: MutableState<Boolean>, private val msgState: MutableState<String>
) {
    suspend fun run() {
        Api.retry { CreateGroupCall(nameState, hideState)() }; nameState.value = ""; hideState.value = false
        loadGroups { groupsState.value = it; loadedState.value = true }; msgState.value = "تم إنشاء المجموعة."
    }
}
