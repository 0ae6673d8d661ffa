/*
 * Click handler that runs CreateLinkAction through telegramCardRun, passing the same url and
 * message state objects the action writes into.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class CreateLinkClick(
    private val urlState: MutableState<String?>,
    private val msgState: MutableState<String>,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() { telegramCardRun(scope, busy, msgState, CreateLinkAction(urlState, msgState)) }
}
