/*
 * When invoked, stores this surah in delAsk so anything observing that state can react to it.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

class DeleteAskAction(
    private val info: SurahInfo,
    private val delAsk: MutableState<SurahInfo?>
) : () -> Unit {
    override fun invoke() {
        delAsk.value = info
    }
}
