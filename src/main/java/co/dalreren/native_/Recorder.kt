/*
 * Captures microphone audio as 16-bit mono PCM into an in-memory buffer on a background thread.
 * `start` opens the device and launches the reader, and `stop` ends the loop, waits briefly,
 * releases the device and returns the bytes. The volatile flag and counter let other threads
 * signal stop and read `elapsed`.
 */
package co.dalreren.native_

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.ByteArrayOutputStream

/** Live microphone capture → 16-bit mono PCM (at [rate] Hz), capped at 600 s. */
class Recorder(val rate: Int = 44100) {
    private var ar: AudioRecord? = null
    private val buf = ByteArrayOutputStream()
    @Volatile private var bytes = 0L
    @Volatile private var run = false
    private var th: Thread? = null

    fun start(): Boolean {
        try {
            val min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)
            val a = AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, maxOf(min, 8192) * 2)
            if (a.state != AudioRecord.STATE_INITIALIZED) { a.release(); return false }
            // The lock guards against a reader thread from an earlier session that may still be
            // writing.
            synchronized(buf) { buf.reset() }
            bytes = 0; ar = a; run = true
            a.startRecording()
            // Reads in 4 KB chunks until stopped, the cap is hit or the read fails.
            th = Thread {
                val tmp = ByteArray(4096)
                // At 44100 Hz this is 44100 × 2 × 600 = 52,920,000 bytes.
                val cap = rate * 2L * 600   // 600 s safety ceiling
                while (run && bytes < cap) {
                    val n = a.read(tmp, 0, tmp.size)
                    // Only this thread increments `bytes`, so the non-atomic `+=` on the volatile
                    // field has a single writer.
                    if (n > 0) { synchronized(buf) { buf.write(tmp, 0, n) }; bytes += n }
                    else if (n < 0) break
                }
            }.apply { start() }
            return true
        } catch (e: Exception) { return false }
    }

    fun stop(): ByteArray {
        run = false
        // The join is capped at 1.5 s so that a blocked read cannot hang the caller.
        try { th?.join(1500) } catch (_: Exception) {}
        try { ar?.stop() } catch (_: Exception) {}
        try { ar?.release() } catch (_: Exception) {}
        ar = null
        // Returns a copy, so the caller's array is unaffected by later writes.
        return synchronized(buf) { buf.toByteArray() }
    }

    /** Seconds recorded so far. */
    val elapsed: Double get() = bytes / (rate * 2.0)
}
