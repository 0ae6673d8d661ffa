package host

import org.robolectric.shadows.ShadowAudioRecord
import kotlin.math.PI
import kotlin.math.sin

/**
 * The phone's graphics stack, loaded before the app starts as Android's zygote preloads it: a first decode, JPEG encode
 * and file decode on the main thread, so the app's background threads (several decoding at once) find the native side
 * ready (Robolectric's native graphics abort when threads first reach it together).
 */
fun phoneGraphics() {
    val png = Backend.solidPng("#000000", 2, 2)
    val f = java.io.File.createTempFile("boot", ".jpg")
    f.outputStream().use { android.graphics.BitmapFactory.decodeByteArray(png, 0, png.size).compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, it) }
    android.graphics.BitmapFactory.decodeFile(f.path); f.delete()
}

/**
 * The phone's microphone (Robolectric's ShadowAudioRecord), fed by the run: a reciter's voice stands in as a 16-bit
 * mono 220 Hz tone at the recording's rate, delivered in real time (a read waits until the samples it asks for have
 * been spoken), so a recording lasts as long as the run lets it.
 */
fun phoneMicrophone() = ShadowAudioRecord.setSourceProvider { rec ->
    val rate = rec.sampleRate
    val start = System.nanoTime()
    var sent = 0L // bytes
    object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(b: ByteArray, off: Int, size: Int, isBlocking: Boolean): Int {
            val n = size / 2 * 2
            val wait = start + (sent + n) * 1_000_000_000L / (rate * 2) - System.nanoTime()
            if (wait > 0) Thread.sleep(wait / 1_000_000, (wait % 1_000_000).toInt())
            for (i in 0 until n / 2) {
                val v = (sin(2 * PI * 220 * (sent / 2 + i) / rate) * 6000).toInt()
                b[off + 2 * i] = v.toByte(); b[off + 2 * i + 1] = (v shr 8).toByte()
            }
            sent += n
            return n
        }
    }
}
