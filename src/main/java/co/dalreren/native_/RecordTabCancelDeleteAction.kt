package co.dalreren.native_

import androidx.compose.runtime.MutableState

/** Dismisses the delete-confirm dialog without deleting, the cancel handler
 * in `RecordTab`. */
internal class RecordTabCancelDeleteAction(
    private val delIdState: MutableState<String?>,
) : () -> Unit {
    /**
     * Clearing the id closes the dialog; the recording stays.
     */
    override fun invoke() { delIdState.value = null }
}
