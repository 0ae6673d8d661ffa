/*
 * Writes each toggle value into the shared hide-names state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class HideNamesSetter(private val hideState: MutableState<Boolean>) : (Boolean) -> Unit { override fun invoke(v: Boolean) { hideState.value = v } }
