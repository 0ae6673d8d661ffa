/*
 * Checks that the new password has at least six characters and matches its confirmation, showing
 * an Arabic message and stopping at the first failure. Otherwise it marks the form busy and
 * launches AccountEditPasswordSave, which clears busy when done.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AccountEditPasswordClick(
    private val scope: CoroutineScope,
    private val password: MutableState<String>,
    private val passwordMessage: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val busy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // The value is not trimmed, so spaces count toward the six characters.
        if (password.value.length < 6) {
            passwordMessage.value = "كلمة المرور 6 أحرف على الأقل."
            return
        }
        if (password.value != confirmation.value) {
            passwordMessage.value = "كلمتا المرور غير متطابقتين."
            return
        }
        busy.value = true
        passwordMessage.value = ""
        scope.launch(block = AccountEditPasswordSave(password, confirmation, passwordMessage, busy))
    }
}
