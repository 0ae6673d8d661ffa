/*
 * Renders one page of a vertical full-screen video pager: a VideoView filling the page, a title
 * with date and duration at the bottom, and like, share and delete actions on the right. The
 * playing flag and the VideoView reference are remembered per video uri, so a page that shows a
 * different video starts with fresh values. A LaunchedEffect hands both states to
 * player9x16VideoEffect whenever the page's current status, the flag or the view changes.
 */
package co.dalreren.native_

import android.content.Context
import android.net.Uri
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * items is the shared list the pager pages over, and delV receives the video the user asked to
 * delete.
 */
internal class Player9x16PageContent(
    private val ps: PagerState,
    private val items: MutableState<List<LibVideo>>,
    private val ctx: Context,
    private val onChanged: () -> Unit,
    private val delV: MutableState<LibVideo?>
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, i: Int) {
        // An index past the end of the list, such as after a deletion shrinks it, renders nothing
        // instead of throwing.
        val v = items.value.getOrNull(i) ?: return
        val u: Uri = v.uri
        val playingState = remember(u) { mutableStateOf(false) }
        val videoViewState = remember(u) { mutableStateOf<VideoView?>(null) }
        // Compares the pager's currentPage with this page's index, so only one page at a time sees
        // true.
        val isCurrent = ps.currentPage == i
        val isPlaying = isPlaying(playingState)
        val currentVideoView = videoViewOf(videoViewState)

        // Keying on the view as well reruns the effect once the factory has stored the VideoView,
        // not just when paging.
        LaunchedEffect(isCurrent, isPlaying, currentVideoView) {
            player9x16VideoEffect(isCurrent, videoViewState, playingState)
        }

        val pageModifier = Modifier
            .fillMaxSize()
            .pointerInput(u) {
                // Keyed by u, so the tap handler restarts with the new playing state when the page
                // shows another video.
                player9x16TapHandler(playingState)
            }

        Box(modifier = pageModifier, contentAlignment = Alignment.TopStart) {
            AndroidView(
                factory = player9x16VideoViewFactory(v, ps, i, videoViewState),
                modifier = Modifier.fillMaxSize().align(Alignment.Center)
            )
            // The ▶ glyph is drawn whenever playingState is true.
            if (isPlaying(playingState)) {
                Text("▶", Modifier.align(Alignment.Center), color = Color(0xCCFFFFFF), fontSize = 64.sp)
            }
            // تحتي
            Column(
                Modifier.align(Alignment.BottomStart).padding(16.dp).padding(end = 80.dp).navigationBarsPadding(),
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
            ) {
                // The added value is in seconds, so it is multiplied by 1000 for Date; the leading
                // mark keeps the line left-to-right, and Locale.US keeps the digits ASCII.
                Text(v.title, color = Color.White, fontSize = 16.sp)
                // added is in seconds
                Text("\u200E${SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(Date(v.added * 1000))} • ${fmt(v.durMs.toInt())}", color = Color(0xCCFFFFFF), fontSize = 12.sp)
            }
            // يمين
            Column(Modifier.align(Alignment.CenterEnd).padding(end = 10.dp), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Seeded from v.liked, but after a tap it is re-read from ctx.isLiked, so it shows
                // the stored value rather than a local negation.
                val liked = remember(u) { mutableStateOf(v.liked) }
                Text(if (liked.value) "❤" else "🤍", fontSize = 34.sp, modifier = Modifier.clickable {
                    ctx.toggleLike(v); onChanged(); liked.value = ctx.isLiked(v)
                })
                Text("↗", color = Color.White, fontSize = 34.sp, modifier = Modifier.clickable { ctx.shareVideo(v) })
                // Only records the video in delV; nothing here removes it from items.
                Text("🗑", fontSize = 30.sp, modifier = Modifier.clickable { delV.value = v })
            }
        }
    }

    private fun isPlaying(state: MutableState<Boolean>): Boolean = state.value

    private fun videoViewOf(state: MutableState<VideoView?>): VideoView? = state.value
}
