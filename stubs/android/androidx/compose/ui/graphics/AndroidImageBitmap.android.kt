@file:JvmName("AndroidImageBitmap_androidKt")
package androidx.compose.ui.graphics

import org.jetbrains.skia.ColorAlphaType
import org.jetbrains.skia.ColorType
import org.jetbrains.skia.ImageInfo

/**
 * Stand-in for Compose Android's android.graphics.Bitmap.asImageBitmap() (absent from Compose desktop).
 * Copies the bitmap's pixels (getPixels, ARGB) into a skia bitmap, so the image really draws.
 * Unlike Android it is a copy: later drawing into the android Bitmap does not show in the ImageBitmap.
 * Under Robolectric use @GraphicsMode(NATIVE), where android bitmaps hold real pixels.
 */
fun android.graphics.Bitmap.asImageBitmap(): ImageBitmap {
    val src = if (config == android.graphics.Bitmap.Config.HARDWARE) copy(android.graphics.Bitmap.Config.ARGB_8888, false) else this
    val w = src.width
    val h = src.height
    val argb = IntArray(w * h)
    src.getPixels(argb, 0, w, 0, 0, w, h)
    // getPixels gives unpremultiplied ARGB ints; skia wants bytes B,G,R,A, premultiplied.
    val bytes = ByteArray(w * h * 4)
    for (i in argb.indices) {
        val c = argb[i]
        val a = c ushr 24
        fun pm(v: Int) = if (a == 255) v else (v * a + 127) / 255
        bytes[4 * i] = pm(c and 0xFF).toByte()
        bytes[4 * i + 1] = pm((c shr 8) and 0xFF).toByte()
        bytes[4 * i + 2] = pm((c shr 16) and 0xFF).toByte()
        bytes[4 * i + 3] = a.toByte()
    }
    val skia = org.jetbrains.skia.Bitmap()
    val info = ImageInfo(w, h, ColorType.BGRA_8888, ColorAlphaType.PREMUL)
    check(skia.installPixels(info, bytes, w * 4)) { "cannot make a ${w}x$h skia bitmap" }
    skia.setImmutable()
    return skia.asComposeImageBitmap()
}
