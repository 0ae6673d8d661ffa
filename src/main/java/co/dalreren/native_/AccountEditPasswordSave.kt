package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * Clears both fields only after a successful update. On failure, the typed passwords stay for
 * another attempt.
 */
internal class AccountEditPasswordSave(
    private val `$password1`: MutableState<String>,
    private val `$password2`: MutableState<String>,
    private val `$passwordMessage`: MutableState<String>,
    private val `$busy`: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(p1: CoroutineScope) {
        try {
            Api.retry(AccountEditUpdatePassword(`$password1`))
            `$password1`.value = ""
            `$password2`.value = ""
            `$passwordMessage`.value = "تم تغيير كلمة المرور."
        } catch (error: Exception) {
            `$passwordMessage`.value = arAuthErr(error.message)
        }
        // Busy is released on both outcomes.
        `$busy`.value = false
    }
}
