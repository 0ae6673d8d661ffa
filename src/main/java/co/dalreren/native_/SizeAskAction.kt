/*
 * Looks up a surah's size in a coroutine, then publishes the surah and its byte count together
 * through sizeAsk.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class SizeAskAction(
    private val scope: CoroutineScope,
    private val sizing: MutableState<Boolean>,
    private val info: SurahInfo,
    private val sizeAsk: MutableState<Pair<SurahInfo, Long>?>
) : () -> Unit {
    override fun invoke() {
        // The sizing flag ignores repeat calls while a lookup is still running.
        if (!sizing.value) {
            sizing.value = true
            scope.launch {
                // Any exception becomes 0 bytes, so sizing is still reset and sizeAsk is still
                // set.
                val bytes = try { QPlayer.sizeOf(info) } catch (e: Exception) { 0L }
                sizing.value = false
                sizeAsk.value = info to bytes
            }
        }
    }
}
