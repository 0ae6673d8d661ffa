/*
 * Builds the items of a lazy grid for a video library, with one tile per video. LibraryGridContent
 * is a function value that the grid calls with its scope, and it adds one item for each entry in
 * the caller's list state. Tapping a tile writes that tile's index into the caller's open state.
 * VideoTile draws each card: a preview frame loaded off the composition, a duration badge, the
 * title, and a heart for liked videos.
 */
package co.dalreren.native_

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Implements the function type `(LazyGridScope) -> Unit`, so an instance can be passed where the
 * grid expects its content lambda. Both `list` and `open` belong to the caller and are shared with
 * it.
 */
internal class LibraryGridContent(
    private val list: MutableState<List<LibVideo>>,
    private val open: MutableState<Int>,
    private val ctx: Context,
) : (LazyGridScope) -> Unit {

    /**
     * The item count is read once, when the grid builds its content, while each item reads
     * `list.value[i]` only when it composes. For example, three videos give items 0 to 2, and
     * tapping the second sets `open` to 1.
     */
    override fun invoke(scope: LazyGridScope) {
        val list = this.list
        scope.items(
            count = list.value.size,
            itemContent = { i -> VideoTile(list.value[i], Modifier.clickable { open.value = i }) }
        )
    }
}

/** بطاقة فيديو في شبكة المكتبة: لقطة منه، ومدته، وعنوانه، وقلب إن كان مفضّلًا. */
@Composable
fun VideoTile(v: LibVideo, modifier: Modifier = Modifier) {
                val ctx = LocalContext.current
                // The bitmap is remembered per uri, so a tile that gets a different video starts
                // from null again and does not show the old frame.
                var bm by remember(v.uri) { mutableStateOf<Bitmap?>(null) }
                // load a preview frame for the tile
                // Any failure, such as an unreadable uri or no frame, leaves bm null, and the
                // tile shows only its card background.
                LaunchedEffect(v.uri) { bm = thumb(ctx, v.uri) }
                // The card is portrait (9:16). The caller's modifier is chained after the
                // background, so its click area covers the whole card.
                Box(Modifier.aspectRatio(9f / 16f).background(card).then(modifier)) {
                    bm?.let { b ->
                        Image(
                            b.asImageBitmap(), null, Modifier.fillMaxSize(),
                            contentScale = ContentScale.Crop
                        )
                    }
                    // duration badge
                    Box(
                        Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                            .background(Color(0x88000000)).padding(horizontal = 5.dp, vertical = 3.dp)
                    ) {
                        // The left-to-right mark keeps the play glyph before the time even in a
                        // right-to-left layout. The title below sits 22dp above the bottom so that
                        // it clears this badge.
                        Text(
                            "\u200E\u25B6 ${fmt(v.durMs.toInt())}",
                            color = Color.White,
                            fontSize = 11.sp,
                            modifier = Modifier.align(Alignment.CenterStart)
                        )
                    }
                    // title
                    Text(
                        v.title, color = Color.White, fontSize = 10.sp, maxLines = 2,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.align(Alignment.BottomCenter).padding(start = 4.dp, top = 0.dp, end = 4.dp, bottom = 22.dp)
                            .background(Color(0x66000000), RoundedCornerShape(4.dp)).padding(horizontal = 3.dp, vertical = 0.dp)
                    )
                    // The heart goes in the top-end corner, which is top-left in a right-to-left
                    // layout.
                    if (v.liked) Text(
                        "\u2764", color = Color(0xFFFF5A7A), fontSize = 14.sp,
                        modifier = Modifier.align(Alignment.TopEnd).padding(4.dp)
                    )
                }
}
