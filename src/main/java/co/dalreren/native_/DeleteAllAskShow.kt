/*
 * Callback that sets the shared delete-all flag to true whenever invoked.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

class DeleteAllAskShow(private val delAllAsk: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        delAllAsk.value = true
    }
}
