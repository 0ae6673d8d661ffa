/*
 * Confirm callback that clears the pending surah in delAsk first, then asks QPlayer to delete that
 * surah.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

class DeleteConfirm(
    private val surah: SurahInfo,
    private val delAsk: MutableState<SurahInfo?>
) : () -> Unit {
    override fun invoke() {
        delAsk.value = null; QPlayer.delete(surah)
    }
}
