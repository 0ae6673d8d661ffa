/*
 * Click handler for joining a group: it stops with a prompt if the code is blank, otherwise runs
 * JoinGroupAction through act with busy and message setters.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class JoinGroupClick(
    private val codeState: MutableState<String>, private val msgState: MutableState<String>, private val groupsState: MutableState<List<DGroup>>,
    private val loadedState: MutableState<Boolean>, private val scope: CoroutineScope, private val busyState: MutableState<Boolean>
) : () -> Unit { override fun invoke() {
    // Whitespace-only input counts as blank here, and JoinGroupCall trims the code before sending
    // it.
    if (codeState.value.isBlank()) { msgState.value = "اكتب كود الدعوة."; return }
    act(scope, { busyState.value = it }, { msgState.value = it }) { JoinGroupAction(codeState, groupsState, loadedState, msgState).run() }
} }
