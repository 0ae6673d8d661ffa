/*
 * Adapts a switch's Boolean callback into a SetAnnouncementsAction, which is handed to
 * telegramCardRun.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AnnToggle(
    private val nEx: MutableState<Boolean>,
    private val nAnn: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>
) : (Boolean) -> Unit {
    /**
     * The current exports flag is passed along so the action can resend it unchanged next to the
     * new announcements value.
     */
    override fun invoke(v: Boolean) { telegramCardRun(scope, busy, msg, SetAnnouncementsAction(v, nEx, nAnn, msg)) }
}
