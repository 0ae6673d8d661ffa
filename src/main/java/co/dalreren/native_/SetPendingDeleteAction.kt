/*
 * Marks this video as pending deletion by storing it in shared state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class SetPendingDeleteAction(
    private val video: LibVideo,
    private val pendingDeleteState: MutableState<LibVideo?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = video
    }
}
