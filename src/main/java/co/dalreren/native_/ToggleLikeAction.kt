/*
 * Flips the liked flag, saves the new value through Lib.setLiked for the video's URI, then calls
 * onChanged.
 */
package co.dalreren.native_

import android.content.Context
import androidx.compose.runtime.MutableState

internal class ToggleLikeAction(
    private val ctx: Context,
    private val video: LibVideo,
    private val onChanged: () -> Unit,
    private val likedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        likedState.value = !likedState.value
        Lib.setLiked(ctx, video.uri, likedState.value); onChanged()
    }
}
