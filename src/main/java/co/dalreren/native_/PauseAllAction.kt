/*
 * Stateless callback object that forwards every invocation to QPlayer.pauseAll.
 */
package co.dalreren.native_

object PauseAllAction : () -> Unit {
    override fun invoke() {
        QPlayer.pauseAll()
    }
}
