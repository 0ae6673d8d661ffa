/*
 * Opens the url last stored in urlState with an ACTION_VIEW intent.
 */
package co.dalreren.native_

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState

internal class OpenLinkClick(
    private val ctx: Context,
    private val urlState: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        // The url is read at click time, not when the handler is built.
        ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(urlState.value)))
    }
}
