/*
 * Copies each edit of the confirmation field into its shared state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class AccountEditPassword2Change(private val password2: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { password2.value = text }
}
