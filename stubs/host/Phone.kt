package host

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import org.robolectric.Robolectric
import org.robolectric.fakes.FakeMediaProvider
import org.robolectric.shadows.ShadowAudioRecord
import java.io.File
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

/**
 * The phone's media store: Robolectric's FakeMediaProvider, except the Downloads collection. A phone takes a file of any
 * type there under Download/, while the fake checks a video's folder as if it went to the video collection (DCIM, Movies
 * or Pictures only). A download here is a file under the shared storage's relative path, as a phone keeps it.
 */
class PhoneMediaStore : ContentProvider() {
    private val media = FakeMediaProvider()
    private val downloads = HashMap<Long, File>()
    private fun download(u: Uri) = u.pathSegments.getOrNull(1) == "downloads"

    override fun onCreate(): Boolean { media.attachInfo(context, null); return true }
    override fun insert(u: Uri, v: ContentValues?): Uri? {
        if (!download(u)) return media.insert(u, v)
        val f = File(Environment.getExternalStorageDirectory(), v!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH) + "/" + v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        f.parentFile!!.mkdirs(); f.createNewFile()
        return ContentUris.withAppendedId(u, downloads.size + 1L).also { downloads[ContentUris.parseId(it)] = f }
    }
    override fun openFile(u: Uri, mode: String): ParcelFileDescriptor? =
        if (download(u)) ParcelFileDescriptor.open(downloads[ContentUris.parseId(u)], ParcelFileDescriptor.parseMode(mode)) else media.openFile(u, mode)
    override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = media.query(u, p, s, a, o)
    override fun query(u: Uri, p: Array<String>?, q: Bundle?, c: CancellationSignal?) = media.query(u, p, q, c)
    override fun getType(u: Uri) = media.getType(u)
    override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = media.update(u, v, s, a)
    override fun delete(u: Uri, s: String?, a: Array<String>?) = media.delete(u, s, a)
}

fun phoneMediaStore() { Robolectric.setupContentProvider(PhoneMediaStore::class.java, "media") }
