/*
 * Loops a synthesized ambient sound through one shared MediaPlayer. start() builds 8 seconds of
 * mono 16-bit PCM at 22050 Hz with mixAmbient, writes it as a cached WAV, and plays it. stop()
 * releases the player, and both methods are synchronized.
 */
package co.dalreren.native_

import android.content.Context
import android.media.MediaPlayer
import java.io.File
import java.io.FileOutputStream

// Ambient preview — MediaPlayer looping a WAV synthesized by mixAmbient().
object AmbPrev {
    private var mp: MediaPlayer? = null
    private var key = ""

    @Synchronized fun stop() {
        try { mp?.stop() } catch (_: Exception) {}
        try { mp?.release() } catch (_: Exception) {}
        mp = null; key = ""
    }

    @Synchronized fun start(ctx: Context, kind: String, vol: Float) {
        // Volume is truncated, so 0.3 and 0.9 both give "kind/0" and don't restart playback.
        val k = "$kind/${vol.toInt()}"
        if (k == key && mp != null) return
        stop()
        val sr = 22050; val secs = 8
        val n = sr * secs
        // 22050 × 8 = 176400 samples at two bytes each gives 352800 bytes.
        val pcm = ByteArray(n * 2)
        mixAmbient(pcm, sr, 1, kind, vol, 1f) // 1ch, 16-bit
        val wav = File(ctx.cacheDir, "amb_prev.wav")
        FileOutputStream(wav).use { o ->
            fun le(v: Int, b: Int) = repeat(b) { j -> o.write((v shr (j * 8)) and 0xFF) }
            // Fields are little-endian. The RIFF size is 36 header bytes plus the data length.
            o.write("RIFF".toByteArray()); le(36 + n * 2, 4); o.write("WAVEfmt ".toByteArray()); le(16, 4)
            // Format 1 (PCM), 1 channel, byte rate sr × 2, block align 2, 16 bits.
            le(1, 2); le(1, 2); le(sr, 4); le(sr * 2, 4); le(2, 2); le(16, 2); o.write("data".toByteArray()); le(n * 2, 4); o.write(pcm)
        }
        mp = MediaPlayer().apply { setDataSource(wav.absolutePath); isLooping = true; prepare(); start() }
        key = k
    }
}
