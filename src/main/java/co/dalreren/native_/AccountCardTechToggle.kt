/*
 * Flips the shared technical-details flag each time it is invoked.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class AccountCardTechToggle(private val tech: MutableState<Boolean>) : () -> Unit {
    override fun invoke() { tech.value = !tech.value }
}
