/*
 * Callback that hands pickRec and false to setPickRec, with no other effect.
 */
package co.dalreren.native_

internal class PickReciterDismiss(private val pickRec: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() = setPickRec(pickRec, false)
}
