/*
 * Reads the field's value each time it is invoked rather than capturing it once.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class AccountEditUpdatePassword(private val password1: MutableState<String>) : suspend () -> Unit {
    override suspend fun invoke() {
        Api.updatePassword(password1.value)
    }
}
