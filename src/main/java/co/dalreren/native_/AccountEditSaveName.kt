/*
 * Saves the name through Api.retry, then shows a success message and calls saved. On any exception
 * the message comes from arAuthErr and saved is skipped.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AccountEditSaveName(
    private val saved: () -> Unit,
    private val name: String,
    private val nameMessage: MutableState<String>,
    private val busy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Api.retry(AccountEditPatchName(name))
            nameMessage.value = "تم حفظ الاسم."
            saved()
        } catch (error: Exception) {
            nameMessage.value = arAuthErr(error.message)
        }
        // Reached after success or a caught exception, re-enabling the form.
        busy.value = false
    }
}
