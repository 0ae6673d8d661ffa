/*
 * Writes each edited text into the shared group name state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class GroupNameSetter(private val nameState: MutableState<String>) : (String) -> Unit { override fun invoke(v: String) { nameState.value = v } }
