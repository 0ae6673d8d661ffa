/*
 * Click callback that stores its id in state.transLang and then sets tmenu to false.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class DisplayTabLangSelect(
    private val state: StudioState,
    private val id: String,
    private val tmenu: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        state.transLang = id; tmenu.value = false
    }
}
