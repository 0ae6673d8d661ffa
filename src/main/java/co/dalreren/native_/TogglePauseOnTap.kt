/*
 * Flips the shared paused flag on each tap; the tap position is ignored.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

internal class TogglePauseOnTap(
    private val pausedState: MutableState<Boolean>,
) : (Offset) -> Unit {
    override fun invoke(offset: Offset) {
        pausedState.value = !pausedState.value
    }
}
