/*
 * Click handler that builds a LoadStatusAction from its eight state objects and runs it through
 * telegramCardRun together with the scope and busy flag.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class LoadStatusClick(
    private val linked: MutableState<Boolean>,
    private val uname: MutableState<String?>,
    private val nEx: MutableState<Boolean>,
    private val nAnn: MutableState<Boolean>,
    private val daily: MutableState<Boolean>,
    private val time: MutableState<String?>,
    private val tz: MutableState<String?>,
    private val msg: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>
) : () -> Unit {
    /**
     * msg is passed twice: once for telegramCardRun and once inside the action, so both write to
     * the same message state.
     */
    override fun invoke() { telegramCardRun(scope, busy, msg, LoadStatusAction(linked, uname, nEx, nAnn, daily, time, tz, msg)) }
}
