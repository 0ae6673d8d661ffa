/*
 * Dismiss callback that only clears the pending surah in delAsk, deleting nothing.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

class DeleteDismiss(private val delAsk: MutableState<SurahInfo?>) : () -> Unit {
    override fun invoke() {
        delAsk.value = null
    }
}
