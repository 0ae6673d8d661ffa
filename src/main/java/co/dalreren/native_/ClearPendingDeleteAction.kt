/*
 * Resets the shared pending-delete state to null, so no video stays marked for deletion.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class ClearPendingDeleteAction(
    private val pendingDeleteState: MutableState<LibVideo?>,
) : () -> Unit {
    override fun invoke() {
        pendingDeleteState.value = null
    }
}
