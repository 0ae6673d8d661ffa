/*
 * Checks the trimmed name and that a user is signed in, showing an Arabic message and stopping on
 * the first failure. Otherwise it marks the form busy and launches AccountEditSaveName in the
 * given scope, which clears busy when it finishes.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountEditNameSave(
    private val scope: CoroutineScope,
    private val nameInput: MutableState<String>,
    private val nameMessage: MutableState<String>,
    private val busy: MutableState<Boolean>,
    private val saved: () -> Unit
) : () -> Unit {
    override fun invoke() {
        val name = nameInput.value.trim()
        // Length is counted after trimming, so " a " is rejected.
        if (name.length < 2) {
            nameMessage.value = "اكتب اسمًا من حرفين على الأقل."
            return
        }
        if (Api.uid == null) {
            nameMessage.value = "سجّل الدخول أولًا."
            return
        }
        busy.value = true
        // Clears any earlier message so only the save's result shows.
        nameMessage.value = ""
        scope.launch(block = AccountEditSaveName(saved, name, nameMessage, busy))
    }
}
