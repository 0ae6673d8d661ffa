/*
 * No-argument callback that hands allAsk and null to setAllAsk.
 */
package co.dalreren.native_

internal class DownloadAllCancel(private val allAsk: androidx.compose.runtime.MutableState<Long?>) : () -> Unit {
    override fun invoke() = setAllAsk(allAsk, null)
}
