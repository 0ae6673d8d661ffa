/*
 * Copies each edit of the name field straight into its shared state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class AccountEditNameChange(private val name: MutableState<String>) : (String) -> Unit {
    override fun invoke(text: String) { name.value = text }
}
