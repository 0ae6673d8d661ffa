/*
 * Callback that calls QPlayer.pickReciter with rc first, then passes false to setPickRec.
 */
package co.dalreren.native_

internal class PickReciterSelect(private val rc: Reciter, private val pickRec: androidx.compose.runtime.MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        QPlayer.pickReciter(rc)
        setPickRec(pickRec, false)
    }
}
