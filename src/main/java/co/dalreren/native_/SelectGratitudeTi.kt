/*
 * A callback that writes its fixed index into the shared ti state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

private class SelectGratitudeTi(private val i: Int, private val ti: MutableState<Int>) : () -> Unit {
    override fun invoke() {
        ti.value = i
    }
}
