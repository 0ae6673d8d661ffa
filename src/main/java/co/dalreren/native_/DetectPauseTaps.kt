/*
 * Turns each single tap in this pointer input scope into a toggle of the paused state.
 */
package co.dalreren.native_

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectPauseTaps(
    pausedState: MutableState<Boolean>,
) = detectTapGestures(
    onTap = TogglePauseOnTap(pausedState),
)
