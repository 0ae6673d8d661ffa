/*
 * Writes each edited text into the shared invite code state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class InviteCodeSetter(private val codeState: MutableState<String>) : (String) -> Unit { override fun invoke(v: String) { codeState.value = v } }
