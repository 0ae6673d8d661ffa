package co.dalreren.native_

import android.widget.VideoView
import androidx.compose.runtime.MutableState

// Plays the video of the current page unless paused; pauses it otherwise.
internal class PlaybackSync(
    private val cur: Boolean,
    private val videoViewState: MutableState<VideoView?>,
    private val pausedState: MutableState<Boolean>,
) {
    /**
     * Does nothing until a player view exists; start or pause failures are ignored.
     */
    fun sync() {
        val vv = videoViewState.value ?: return
        try {
            if (cur && !pausedState.value) vv.start() else vv.pause()
        } catch (_: Exception) {
        }
    }
}
