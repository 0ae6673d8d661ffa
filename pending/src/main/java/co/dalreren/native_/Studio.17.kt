package co.dalreren.native_

import android.content.Context
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

private val Dim = Color(0xFF9AB8A8)

/** تشغيل دالّة على IO مُؤطَّرة بمهلة — تُلغى عند انتهاء المهلة ويُعاد null. */
suspend fun <T> boundedIO(ms: Long, f: () -> T): T? = coroutineScope {
    val d = async(Dispatchers.IO) { f() }
    val r = withTimeoutOrNull(ms) { d.await() }
    // On timeout the result is null and the still-running child is cancelled. Otherwise
    // coroutineScope would wait for it before returning.
    if (r == null) d.cancel()
    r
}

/** تشغيل دالّة SUSPEND مُؤطَّرة بمهلة — تُلغى عند انتهاء المهلة ويُعاد null. */
suspend fun <T> boundedSusp(ms: Long, f: suspend () -> T): T? = coroutineScope {
    val d = async(Dispatchers.IO) { f() }
    val r = withTimeoutOrNull(ms) { d.await() }
    if (r == null) d.cancel()
    r
}

/**
 * خلفية فيديو صامتة مكرّرة عبر TextureView تملأ المساحة (مقصوصة لتغطيتها)،
 * مع رسالة عند تعذّر التشغيل.
 */
@Composable
fun VideoBg(url: String, modifier: Modifier) {
    // Keyed on url, so a new url starts with the error message hidden.
    var error by remember(url) { mutableStateOf(false) }
    Box(modifier) {
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { c: Context ->
            TextureView(c).apply view@{
                // يكبّر الإطار حول المركز ليغطي العرض بنسبة الفيديو دون تشويه.
                fun crop(view: TextureView, vw: Int, vh: Int) {
                    // Zero sizes would divide by zero, so the transform is left as identity.
                    if (vw <= 0 || vh <= 0 || view.width == 0 || view.height == 0) return
                    val videoA = vw.toFloat() / vh
                    val viewA = view.width.toFloat() / view.height
                    val m = Matrix()
                    // TextureView stretches the frame to fill the view, so one axis is scaled back
                    // to the video's aspect and overflows. For 1920x1080 video in a 1080x1920
                    // view: 1.78/0.5625 ≈ 3.16 on x and 1 on y.
                    m.setScale(
                        if (videoA > viewA) videoA / viewA else 1f,
                        if (viewA > videoA) viewA / videoA else 1f,
                        view.width / 2f, view.height / 2f
                    )
                    view.setTransform(m)
                }
                var mp : MediaPlayer? = null
                surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
                        val s = Surface(st)
                        mp = MediaPlayer().apply {
                            setVolume(0f, 0f)
                            setDataSource(url)
                            // Loops by seeking to the start and restarting.
                            setOnCompletionListener { seekTo(0); start() }
                            setOnPreparedListener {
                                it.start()
                                crop(this@view, it.videoWidth, it.videoHeight)
                            }
                            // Returning true marks the error handled, so the completion listener
                            // is not called.
                            setOnErrorListener { _, _, _ -> error = true; true }
                            setSurface(s)
                            // Prepares off the UI thread. Playback and cropping begin only once
                            // prepared.
                            prepareAsync()
                        }
                    }
                    override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) = Unit
                    override fun onSurfaceTextureDestroyed(st: SurfaceTexture): Boolean {
                        // Returning true lets TextureView release the SurfaceTexture after the
                        // player is released.
                        mp?.release(); mp = null; return true
                    }
                    override fun onSurfaceTextureUpdated(st: SurfaceTexture) = Unit
                }
            }
        })
        if (error) Text("تعذر تشغيل فيديو الخلفية في المعاينة",
            fontSize = 11.sp, color = Dim, modifier = Modifier.align(Alignment.Center).padding(8.dp))
    }
}
