/*
 * Dismiss callback that clears the pending surah-and-size pair without starting any download.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

class SizeAskDismiss(private val sizeAsk: MutableState<Pair<SurahInfo, Long>?>) : () -> Unit {
    override fun invoke() {
        sizeAsk.value = null
    }
}
