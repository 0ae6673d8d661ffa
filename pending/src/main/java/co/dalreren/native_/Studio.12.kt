package co.dalreren.native_

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Dim = Color(0xFF9AB8A8)

// Shows a cached or lazily loaded thumbnail; a spinner while loading, an icon if loading failed.
@Composable
fun Thumb(url: String, thumbUrl: String?, video: Boolean, modifier: Modifier) {
    val ctx = LocalContext.current
    // State is keyed on url alone, so a new thumbUrl or video flag with the same url keeps the old
    // image and failure flag. The cache key adds "#v" so video frames don't share entries with
    // plain images.
    val img = remember(url) {
        mutableStateOf<ImageBitmap?>(thumbMem[(thumbUrl ?: url) + if (video) "#v" else ""])
    }
    val failed = remember(url) { mutableStateOf(false) }
    LaunchedEffect(url) {
        // A cache hit skips loading entirely.
        if (img.value != null) return@LaunchedEffect
        img.value = loadThumb(ctx, url, thumbUrl, video)
        // A null result turns the spinner into the fallback icon.
        if (img.value == null) failed.value = true
    }
    Box(modifier = modifier.background(Card),
        contentAlignment = Alignment.Center) {
        val gotImg = img.value
        if (gotImg != null) Image(bitmap = gotImg, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else if (failed.value) Text(if (video) "🎬" else "⚠", color = Dim, fontSize = 18.sp)
        else CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Gold, strokeWidth = 2.dp)
    }
}
