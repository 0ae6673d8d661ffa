package co.dalreren.native_

import androidx.compose.runtime.MutableState

/** Selects a saved recording for deletion (opens the confirm dialog), the
 * delete handler in `RecordTab`. */
internal class RecordTabSelectDeleteAction(
    private val sv: SavedRec,
    private val delIdState: MutableState<String?>,
) : () -> Unit {
    /**
     * A non-null id opens the dialog; nothing is deleted until confirm.
     */
    override fun invoke() { delIdState.value = sv.id }
}
