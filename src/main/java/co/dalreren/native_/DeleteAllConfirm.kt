/*
 * Callback that first passes false to setDelAllAsk, then calls QPlayer.deleteAll.
 */
package co.dalreren.native_

internal class DeleteAllConfirm(private val delAllAsk: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        setDelAllAsk(delAllAsk, false)
        QPlayer.deleteAll()
    }
}
