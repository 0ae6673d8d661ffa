/*
 * Callback that runs QPlayer.sizeAll in the given scope and publishes the resulting total to
 * allAsk.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SizeAllLauncher(
    private val scope: CoroutineScope,
    private val sizing: MutableState<Boolean>,
    private val allAsk: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        // While sizing is true, further taps launch nothing, so only one computation runs.
        if (!sizing.value) {
            sizing.value = true
            scope.launch {
                val total = try {
                    QPlayer.sizeAll()
                } catch (e: Exception) {
                    // A failure reports 0L, and sizing is reset before allAsk receives the total.
                    0L
                }; sizing.value = false; allAsk.value = total
            }
        }
    }
}
