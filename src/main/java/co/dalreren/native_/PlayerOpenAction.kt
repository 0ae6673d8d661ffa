/*
 * Runs QPlayer.open(info) in a coroutine launched in the given scope, so invoke returns without
 * waiting for it.
 */
package co.dalreren.native_

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class PlayerOpenAction(
    private val scope: CoroutineScope,
    private val info: SurahInfo
) : () -> Unit {
    override fun invoke() {
        scope.launch { QPlayer.open(info) }
    }
}
