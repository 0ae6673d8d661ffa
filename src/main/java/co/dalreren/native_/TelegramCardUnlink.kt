/*
 * A no-argument callable that runs inside runTelegramCard. It sends unlink, and once that call
 * returns it clears the linked flag and the stored url, then sets the status message.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class TelegramCardUnlink(
    private val linked: MutableState<Boolean>,
    private val url: MutableState<String?>,
    private val msg: MutableState<String>,
    private val sc: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        runTelegramCard(sc, busy, msg) {
            telegramAct("unlink")
            writeTelegramLinked(linked, false)
            writeTelegramUrl(url, null)
            msg.value = "\u062a\u0645 \u0625\u0644\u063a\u0627\u0621 \u0627\u0644\u0631\u0628\u0637"
        }
    }
}
