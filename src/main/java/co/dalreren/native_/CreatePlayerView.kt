/*
 * Creates a looping VideoView for one pager page, loads the video's URI and stores the view in
 * shared state so playback can be started or paused elsewhere.
 */
package co.dalreren.native_

import android.content.Context
import android.widget.VideoView
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState

internal class CreatePlayerView(
    private val video: LibVideo,
    private val pagerState: PagerState,
    private val page: Int,
    private val videoViewState: MutableState<VideoView?>,
) : (Context) -> VideoView {
    override fun invoke(c: Context): VideoView {
        val vv = VideoView(c).apply {
            setVideoURI(video.uri)
            setOnPreparedListener { mp ->
                mp.isLooping = true
                // Starts only if this page is current when preparation finishes; other pages stay
                // prepared but idle.
                if (pagerState.currentPage == page) start()
            }
        }
        videoViewState.value = vv
        return vv
    }
}
