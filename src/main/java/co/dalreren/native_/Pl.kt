/*
 * Wraps a nullable MediaPlayer so that each control call does nothing until ready is true, and any
 * exception the player throws is caught and ignored.
 */
package co.dalreren.native_

import android.media.MediaPlayer
import android.media.PlaybackParams

/**
 * currentPosition and duration return 0 while the player is not ready or p is null.
 */
class Pl { var p: MediaPlayer? = null; var ready = false; var vol = 1f; var gen = 0; val currentPosition get() = if (ready) p?.currentPosition ?: 0 else 0; val duration get() = if (ready) p?.duration ?: 0 else 0
    /**
     * Clears p and ready before releasing so the other methods stop at once, and removes the
     * listeners so none fire afterwards.
     */
    fun kill() { gen++; ready = false; val p = this.p; this.p = null; if (p != null) try { p.setOnPreparedListener(null); p.setOnCompletionListener(null); p.setOnErrorListener(null); p.release() } catch (_: Exception) {} }
    fun release() = kill()
    fun seekTo(ms: Int) { if (ready) try { p?.seekTo(ms) } catch (_: Exception) {} }
    fun pause() { if (ready) try { p?.pause() } catch (_: Exception) {} }
    fun start() { if (ready) try { p?.start() } catch (_: Exception) {} }
    fun setVolume(a: Float, b: Float) { vol = a; if (ready) try { p?.setVolume(a, b) } catch (_: Exception) {} }
    /**
     * The getter returns a new default PlaybackParams, not the player's current settings.
     */
    var playbackParams: PlaybackParams get() = PlaybackParams(); set(v) { if (ready) try { p?.playbackParams = v } catch (_: Exception) {} }
}
