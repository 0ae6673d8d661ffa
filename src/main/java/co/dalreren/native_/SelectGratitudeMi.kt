/*
 * A callback that writes its fixed index into the shared mi state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

private class SelectGratitudeMi(private val i: Int, private val mi: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        mi.value = i
    }
}
