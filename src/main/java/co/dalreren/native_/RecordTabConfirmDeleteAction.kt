package co.dalreren.native_

import android.content.Context
import androidx.compose.runtime.MutableState

/** Confirms deletion: removes the recording, resets the selected recording in
 * the editor (if it was the active one), refreshes the list and closes the
 * dialog, the confirm handler in `RecordTab`. */
internal class RecordTabConfirmDeleteAction(
    private val ctx: Context,
    private val st: StudioState,
    private val delIdState: MutableState<String?>,
    private val phaseState: MutableState<Int>,
    private val savedState: MutableState<List<SavedRec>>,
) : () -> Unit {
    override fun invoke() {
        // The !! throws if no recording was selected for deletion.
        val id = delIdState.value!!
        delRec(ctx, id)
        // Deleting the loaded recording also clears it from the editor and resets the phase to 0.
        if (st.recId == id) { st.recId = null; st.rec = null; st.useRec = false; phaseState.value = 0 }
        savedState.value = listRecs(ctx)
        delIdState.value = null
    }
}
