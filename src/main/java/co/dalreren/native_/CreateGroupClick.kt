/*
 * Click handler for creating a group: it rejects short names with a message, otherwise hands
 * CreateGroupAction to act along with setters for the busy flag and message.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreateGroupClick(
    private val nameState: MutableState<String>, private val msgState: MutableState<String>, private val hideState: MutableState<Boolean>,
    private val groupsState: MutableState<List<DGroup>>, private val loadedState: MutableState<Boolean>, private val scope: CoroutineScope, private val busyState: MutableState<Boolean>
) : () -> Unit { override fun invoke() {
    // Length is counted after trimming, so " a " is rejected while "ab " passes.
    if (nameState.value.trim().length < 2) { msgState.value = "اسم المجموعة من حرفين على الأقل."; return }
    act(scope, { busyState.value = it }, { msgState.value = it }) { CreateGroupAction(nameState, hideState, groupsState, loadedState, msgState).run() }
} }
