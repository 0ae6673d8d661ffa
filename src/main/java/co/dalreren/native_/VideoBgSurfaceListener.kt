/*
 * Plays a muted, looping video on a TextureView's surface. When the texture becomes available, it
 * creates a MediaPlayer, publishes it through the shared ref and prepares it asynchronously. The
 * prepare and video-size callbacks crop the view to the video's dimensions. Any setup or playback
 * failure sets the error state to true. When the texture is destroyed, the player and surface are
 * released and both references are cleared.
 */
package co.dalreren.native_

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref

internal class VideoBgSurfaceListener(
    private val mpl: Ref.ObjectRef<MediaPlayer?>,
    private val url: String,
    private val thisApply: TextureView,
    private val errDelegate: MutableState<Boolean>
) : TextureView.SurfaceTextureListener {
    private var surf: Surface? = null

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        try {
            val p = MediaPlayer()
            // Stored before the remaining setup so that the destroy callback can still release the
            // player if a later step throws.
            mpl.element = p
            p.setSurface(Surface(surface).also { surf = it })
            p.setDataSource(DiskCache.pathOrUrl(url))
            p.isLooping = true
            p.setVolume(0f, 0f)
            val tv = thisApply
            p.setOnVideoSizeChangedListener { _, mw, mh -> VideoBgCrop.crop(tv, mw, mh) }
            p.setOnPreparedListener {
                it.start()
                VideoBgCrop.crop(tv, it.videoWidth, it.videoHeight)
            }
            val err = errDelegate
            // Returning true marks the error as handled, so MediaPlayer does not go on to its
            // completion callback.
            p.setOnErrorListener { _, _, _ -> setVideoBgError(err, true); true }
            p.prepareAsync()
        } catch (e: Exception) {
            setVideoBgError(errDelegate, true)
        }
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        mpl.element?.let { VideoBgCrop.crop(thisApply, it.videoWidth, it.videoHeight) }
    }

    /**
     * Returning true lets TextureView release the texture; the references are cleared even if
     * release throws.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture) = try {
        mpl.element?.release(); surf?.release(); true
    } catch (e: Exception) {
        true
    }.also { mpl.element = null; surf = null }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {}
}
