/*
 * No-argument callback that hands delAllAsk and false to setDelAllAsk.
 */
package co.dalreren.native_

internal class DeleteAllCancel(private val delAllAsk: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setDelAllAsk(delAllAsk, false)
}
