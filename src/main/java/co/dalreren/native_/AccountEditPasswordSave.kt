/*
 * Runs the password update through Api.retry, then clears both fields and reports success. Any
 * exception instead becomes a message from arAuthErr, and the fields keep their text.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AccountEditPasswordSave(
    private val password: MutableState<String>,
    private val confirmation: MutableState<String>,
    private val passwordMessage: MutableState<String>,
    private val busy: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            Api.retry(AccountEditUpdatePassword(password))
            password.value = ""
            confirmation.value = ""
            passwordMessage.value = "تم تغيير كلمة المرور."
        } catch (error: Exception) {
            passwordMessage.value = arAuthErr(error.message)
        }
        // Runs after success or a caught exception, so the form is re-enabled in both cases.
        busy.value = false
    }
}
