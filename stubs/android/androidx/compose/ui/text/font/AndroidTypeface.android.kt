@file:JvmName("AndroidTypeface_androidKt")
package androidx.compose.ui.text.font

import android.graphics.Typeface
import androidx.compose.ui.text.platform.Font
import java.util.WeakHashMap

/**
 * Stand-in for Compose Android's FontFamily(android.graphics.Typeface) (absent from Compose desktop).
 *
 * Skia on desktop cannot use an android.graphics.Typeface, and Android gives no public way back from a
 * Typeface to its file. So:
 *  - a Typeface from ResourcesCompat.getFont (the stand-in notes its res/font file) becomes a FontFamily
 *    of that file's bytes, loaded as a desktop Font, with the typeface's weight and italic;
 *  - Typeface.DEFAULT is FontFamily.Default; Typeface.SERIF / MONOSPACE / SANS_SERIF become
 *    FontFamily.Serif / Monospace / SansSerif (Typeface.create("<unknown family>", style) is one of
 *    these on Android too: the default sans-serif typeface);
 *  - any other (createFromFile, createFromAsset, a derived style of a resource font, ...) is
 *    FontFamily.Default: its file cannot be found from the Typeface.
 */
fun FontFamily(typeface: Typeface): FontFamily = TypefaceFiles.family(typeface)

/** Which font file each known Typeface came from; shared with the ResourcesCompat stand-in. */
internal object TypefaceFiles {
    private class Source(val identity: String, val bytes: () -> ByteArray)

    private val sources = WeakHashMap<Typeface, Source>()
    private val families = WeakHashMap<Typeface, FontFamily>()

    /** [typeface] was made from the font file whose content [bytes] reads; [identity] names that file. */
    @Synchronized
    fun record(typeface: Typeface, identity: String, bytes: () -> ByteArray) {
        if (sources[typeface]?.identity != identity) {
            sources[typeface] = Source(identity, bytes)
            families.remove(typeface)
        }
    }

    @Synchronized
    fun family(typeface: Typeface): FontFamily = families.getOrPut(typeface) {
        val src = sources[typeface]
        val fromFile = src?.let {
            runCatching {
                val w = typeface.weight.takeIf { it in 1..1000 } ?: 400
                FontFamily(Font(it.identity, it.bytes(), FontWeight(w), if (typeface.isItalic) FontStyle.Italic else FontStyle.Normal))
            }.getOrNull()
        }
        fromFile ?: when {
            typeface === Typeface.DEFAULT -> FontFamily.Default
            typeface === Typeface.SERIF -> FontFamily.Serif
            typeface === Typeface.MONOSPACE -> FontFamily.Monospace
            typeface === Typeface.SANS_SERIF -> FontFamily.SansSerif
            else -> FontFamily.Default
        }
    }
}
