package host

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.PlaybackParams
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.zip.Deflater

/**
 * Stands in for the phone's media hardware, which Robolectric's ShadowMediaCodec / ShadowMediaExtractor leave to the host:
 *  - encoders for H.264 ("video/avc", frames up to 720×1280 YUV 4:2:0) and AAC ("audio/mp4a-latm"): each input buffer is
 *    compressed with zlib (a real lossless codec in place of the chip's lossy one), so the muxed file holds every frame;
 *  - a decoder for the PCM that [WavExtractor] hands out ("audio/raw", passed through as the platform's raw decoder does).
 * ShadowMediaMuxer writes the samples to the file. install() is called per run (the launcher) and per test (AppTest).
 */
object Device {
    private val zlib = ShadowMediaCodec.CodecConfig.Codec { i, o ->
        val d = Deflater(1)
        d.setInput(ByteArray(i.remaining()).also { i.get(it) }); d.finish()
        val b = ByteArray(o.remaining()); o.put(b, 0, d.deflate(b)); d.end()
    }
    private val copy = ShadowMediaCodec.CodecConfig.Codec { i, o -> o.put(i) }

    fun install() {
        val frame = 720 * 1280 * 3 / 2
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(frame, frame + frame / 100 + 1024, zlib))
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(16384, 16384 + 1024, zlib))
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_AUDIO_RAW, ShadowMediaCodec.CodecConfig(16384, 16384, copy))
    }
}

/**
 * The phone's media extractor for what the stand-in hosts serve: a RIFF/WAVE file (everyayah.com's stand-in tone) opens as
 * one "audio/raw" track with its rate and channels; anything else has no tracks, as ShadowMediaExtractor gives.
 * Registered with @Config(shadows = [WavExtractor::class]) where the app runs (Launch, AppTest).
 */
@Implements(MediaExtractor::class)
class WavExtractor : ShadowMediaExtractor() {
    @Implementation
    override fun setDataSource(path: String) {
        super.setDataSource(path)
        if (getTrackCount() > 0) return
        val f = File(path)
        val b = if (f.isFile) ByteBuffer.wrap(f.readBytes()).order(ByteOrder.LITTLE_ENDIAN) else return
        if (b.limit() < 44 || String(b.array(), 0, 4) != "RIFF" || String(b.array(), 8, 4) != "WAVE") return
        var p = 12; var rate = 0; var ch = 0
        while (p + 8 <= b.limit()) {
            val id = String(b.array(), p, 4); val n = b.getInt(p + 4)
            if (id == "fmt ") { ch = b.getShort(p + 10).toInt(); rate = b.getInt(p + 12) }
            if (id == "data") {
                val pcm = b.array().copyOfRange(p + 8, minOf(b.limit(), p + 8 + n))
                addTrack(DataSource.toDataSource(path), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, rate, ch), pcm)
                return super.setDataSource(path)
            }
            p += 8 + n + (n and 1)
        }
    }
}

/**
 * The phone's media player keeps the playback speed it is given, which ShadowMediaPlayer leaves to the host:
 * getPlaybackParams gives what setPlaybackParams last set. Registered beside [WavExtractor].
 */
@Implements(MediaPlayer::class)
class PhonePlayer : ShadowMediaPlayer() {
    var params: PlaybackParams = PlaybackParams().setSpeed(1f)
    @Implementation protected fun setPlaybackParams(p: PlaybackParams) { params = p }
    @Implementation protected fun getPlaybackParams(): PlaybackParams = params
}
