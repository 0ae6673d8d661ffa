/*
 * Launches QPlayer.sizeAll on the given scope and stores the total in allAsk once it finishes.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SizeAllLauncherAlt(
    private val scope: CoroutineScope,
    private val sizing: MutableState<Boolean>,
    private val allAsk: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
        // The sizing flag guards against a second concurrent launch until the first completes.
        if (!sizing.value) {
            sizing.value = true
            scope.launch {
                val total = try {
                    QPlayer.sizeAll()
                } catch (e: Exception) {
                    // Any exception becomes a total of 0L; the flag is cleared before allAsk is
                    // set.
                    0L
                }; sizing.value = false; allAsk.value = total
            }
        }
    }
}
