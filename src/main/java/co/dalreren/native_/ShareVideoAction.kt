/*
 * Opens a system chooser that shares the video's URI as an MP4 stream.
 */
package co.dalreren.native_

import android.content.Context
import android.content.Intent

internal class ShareVideoAction(
    private val ctx: Context,
    private val video: LibVideo,
) : () -> Unit {
    override fun invoke() {
        // The read-URI grant lets the receiving app open the content URI.
        ctx.startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).setType("video/mp4")
                    .putExtra(Intent.EXTRA_STREAM, video.uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                "مشاركة"
            )
        )
    }
}
