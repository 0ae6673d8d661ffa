package co.dalreren.native_

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext
import okhttp3.Request

val thumbSem = Semaphore(4)
val thumbMem = HashMap<String, ImageBitmap>()

/** Loads a tiny preview: image via the storage resize endpoint (or the given
 *  thumb URL), video via a single frame near t=1s. Cached in memory + on disk;
 *  concurrency limited. */
suspend fun loadThumb(ctx: Context, url: String, thumbUrl: String?, video: Boolean): ImageBitmap? {
    // The "#v" suffix keeps a video entry apart from an image entry for the same URL.
    val key = (thumbUrl ?: url) + if (video) "#v" else ""
    thumbMem[key]?.let { return it }
    val out = withContext(Dispatchers.IO) {
        thumbSem.withPermit {
            val f = File(ctx.cacheDir, "th_" + Integer.toHexString(key.hashCode()) + ".jpg")
            fun decodeFile(): ImageBitmap? = try {
                // Files of 100 bytes or less count as missing.
                if (f.exists() && f.length() > 100) BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() else null
            } catch (e: Exception) { null }
            decodeFile()?.let { return@withPermit it }
            try {
                if (video && thumbUrl == null) {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(url, HashMap())
                        // Falls back to frame 0 when no frame is found near one second.
                        val bmp = mmr.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            ?: mmr.getFrameAtTime(0)
                        bmp?.let {
                            // Keeps the aspect ratio, so a 1920x1080 frame becomes 270x151. The
                            // floor of 1 stops very wide frames from getting zero height.
                            val w = 270; val h = (it.height * w.toFloat() / it.width).toInt().coerceAtLeast(1)
                            val s = android.graphics.Bitmap.createScaledBitmap(it, w, h, true)
                            f.outputStream().use { o -> s.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, o) }
                        }
                    } finally { mmr.release() }
                } else {
                    val urls = if (thumbUrl != null) listOf(thumbUrl)
                        else if (url.contains("/storage/v1/object/public/"))
                            // The resized render at width 360 is tried first, with the original
                            // URL as a fallback.
                            listOf(url.replace("/storage/v1/object/public/", "/storage/v1/render/image/public/") +
                                (if (url.contains("?")) "&" else "?") + "width=360&quality=60", url)
                        else listOf(url)
                    var bytes: ByteArray? = null
                    for (u in urls) {
                        try {
                            (Api.http.newCall(Request.Builder().url(u).build()).execute())
                                .use { r -> if (r.isSuccessful) bytes = r.body?.bytes() }
                        } catch (e: Exception) { continue }
                        if (bytes != null) break
                    }
                    bytes?.let { data ->
                        var sample = 1
                        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(data, 0, data.size, opt)
                        // Halves while the result stays at least 400 px wide. For example, 1600 px
                        // gives sample 4, which decodes at 400 px.
                        while (opt.outWidth / (sample * 2) >= 400) sample *= 2
                        val real = BitmapFactory.decodeByteArray(data, 0, data.size,
                            BitmapFactory.Options().apply { inSampleSize = sample })
                        real?.let { b -> f.outputStream().use { o -> b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, o) } }
                    }
                }
            } catch (e: Exception) { }
            // Every path writes the JPEG to disk and then decodes that file, so memory holds what
            // later cold loads will see. A failed fetch returns null, and null is not cached.
            decodeFile()
        }
    }
    out?.let { thumbMem[key] = it }
    return out
}
