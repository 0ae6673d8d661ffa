/*
 * Copies each edit of the first password field into its shared state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class AccountEditPassword1Change(private val password1: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { password1.value = text }
}
