package androidx.core.content.res

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import androidx.compose.ui.text.font.TypefaceFiles

/**
 * Stand-in for androidx.core's ResourcesCompat (Google Maven only): the part the app calls.
 * getFont also notes which font file (res/font/<name>.ttf|.otf in the APK) each Typeface came from,
 * so that Compose's FontFamily(typeface) stand-in can draw with that very file on desktop.
 */
object ResourcesCompat {
    @JvmStatic
    fun getFont(context: Context, id: Int): Typeface? {
        val res = context.resources
        val tf = res.getFont(id)
        val v = TypedValue()
        res.getValue(id, v, true)
        val file = v.string?.toString()
        if (tf != null && file != null && (file.endsWith(".ttf", true) || file.endsWith(".otf", true))) {
            val app = context.applicationContext?.resources ?: res
            TypefaceFiles.record(tf, "res:" + res.getResourceName(id)) { app.openRawResource(id).use { it.readBytes() } }
        }
        return tf
    }
}
