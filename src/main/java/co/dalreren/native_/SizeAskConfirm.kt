/*
 * Confirm callback that clears the pending surah-and-size pair, then starts downloading that surah
 * through QPlayer.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

class SizeAskConfirm(
    private val surah: SurahInfo,
    private val sizeAsk: MutableState<Pair<SurahInfo, Long>?>
) : () -> Unit {
    override fun invoke() {
        sizeAsk.value = null; QPlayer.download(surah)
    }
}
