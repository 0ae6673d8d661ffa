/*
 * Callback that first passes null to setAllAsk, then calls QPlayer.downloadAll.
 */
package co.dalreren.native_

internal class DownloadAllConfirm(private val allAsk: androidx.compose.runtime.MutableState<Long?>) : () -> Unit {
    override fun invoke() {
        setAllAsk(allAsk, null)
        QPlayer.downloadAll()
    }
}
