/*
 * Reloads the status through telegramCardLoad into the given states, then sets a message from the
 * freshly loaded linked flag.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class LoadStatusAction(
    private val linked: MutableState<Boolean>,
    private val uname: MutableState<String?>,
    private val nEx: MutableState<Boolean>,
    private val nAnn: MutableState<Boolean>,
    private val daily: MutableState<Boolean>,
    private val time: MutableState<String?>,
    private val tz: MutableState<String?>,
    private val msg: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        telegramCardLoad(linked, uname, nEx, nAnn, daily, time, tz, msg)
        // This runs after the load, so it reads the updated linked value and replaces whatever
        // text msg held, including any text the load wrote.
        msg.value = if (linked.value) "تم الربط" else "لم يكتمل الربط بعد"
    }
}
