/*
 * Builds the recitation studio screen and the plumbing behind it: StudioState settings are written
 * and read in a native JSON form (toJson and load) and in a site form (toSite and loadSite), and
 * the site form embeds the native one under "_native" so a round trip keeps every key toJson
 * writes. Studio keeps one StudioState in the top-level studioState, fetches surah text,
 * translations, segment maps, background and font assets in launched effects, and records each
 * settings change as a JSON snapshot for undo and redo. Playback goes through playAt, which chains
 * one MediaPlayer per ayah and drops callbacks from replaced players by comparing mp.gen. Preview
 * draws the same settings scaled from a 1080-pixel-wide output to the on-screen width, and the
 * tabs below write straight into the state. Local projects and looks are JSON arrays in the shared
 * preferences file "s", while account projects go through Api in site form.
 */
package co.dalreren.native_

import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.compose.rememberLauncherForActivityResult
import android.net.Uri
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.graphics.BlurEffect
import androidx.compose.ui.graphics.GraphicsLayerScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.sync.Semaphore
import org.json.JSONObject
import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import java.util.Locale
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import android.graphics.Typeface
import android.os.SystemClock
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import androidx.compose.runtime.MutableState
import kotlin.jvm.internal.Ref
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.key
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.foundation.clickable
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.zIndex
import android.media.MediaMetadataRetriever
import kotlinx.coroutines.sync.withPermit
import okhttp3.Request
import androidx.compose.material3.Switch
import androidx.compose.ui.text.style.TextOverflow
import android.graphics.Matrix
import android.view.TextureView
import androidx.compose.ui.viewinterop.AndroidView
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

// ─── Theme ──────────────────────────────────────────────────────────
val Line = Color(0xFF1E3A30)
val Dim = Color(0xFF9AB8A8)

// ─── App scope ──────────────────────────────────────────────────────
val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)


// ─── Thumbnails الخلفيات: حتى 4 تحميلات بآن واحد ───────────────────
val thumbSem = Semaphore(4)
/**
 * In-memory thumbnail cache keyed by the thumbnail URL (or the media URL when there is none) plus
 * "#v" for videos; loadThumb fills it only with successful decodes, and Thumb reads it
 * synchronously so an already loaded image shows on the first frame without waiting for a
 * coroutine.
 */
val thumbMem = HashMap<String, ImageBitmap>()


// ─── تحميل إعدادات مشروع من JSON ───────────────────────────────────
fun StudioState.load(o: JSONObject) {
    // Every key has a default, so an empty object resets the state to defaults, except reciter,
    // which keeps the current value when the stored id matches no entry in RECITERS.
    surah = o.optInt("surah", 1)
    range = o.optString("range", "single")
    from = o.optInt("from", 1)
    to = o.optInt("to", 1)
    reciter = RECITERS.firstOrNull { it.id == o.optString("reciter") } ?: reciter
    // A blank string means no site font, because toJson writes "" for null and load turns it back
    // into null.
    siteFont = o.optString("sfont").ifBlank { null }
    siteFontTitle = o.optString("sfontT").ifBlank { null }
    // The typeface is not stored; Studio's effect keyed on siteFont is what loads it from the font
    // path.
    siteFontTf = null
    fontIdx = o.optInt("font", 0); fontScale = o.optDouble("fs", 1.0).toFloat()
    bold = o.optBoolean("bold"); lineSpacing = o.optDouble("ls", 1.0).toFloat()
    // "tc" holds the signed Int from Color.toArgb, so the default is written as
    // 0xFFECEBDC.toInt(), which is negative, and Color(Int) reads it back as ARGB.
    textColor = Color(o.optInt("tc", 0xFFECEBDC.toInt()))
    shadow = o.optBoolean("shadow", true)
    // The takeIf applies to both remote URLs and local files, but only values starting with "/"
    // (absolute paths written by MyMediaSection) are checked on disk; a URL passes through
    // unchecked.
    bgUrl = o.optString("bg").ifBlank { null }?.takeIf { !it.startsWith("/") || File(it).exists() } // مسار محلي محذوف → يُهمَل
    bgVid = o.optString("bgVid").ifBlank { null }?.takeIf { !it.startsWith("/") || File(it).exists() }
    sizeIdx = o.optInt("size", 0); frame = o.optBoolean("frame")
    showBasmala = o.optBoolean("basmala")
    hookOn = o.optBoolean("hook"); hookIdx = o.optInt("hookIdx", 0)
    entry = o.optString("entry", "none"); exitFx = o.optString("exit", "none")
    // Playback position is not saved, so loading always restarts at the first selected ayah.
    current = 0
    hlStyle = o.optString("hl", "glow"); hlColor = o.optInt("hlc", 0xFFD4A93C.toInt())
    outW = o.optDouble("outW", 0.0).toFloat(); outColor = o.optInt("outC", 0xFF071210.toInt())
    vOff = o.optDouble("vOff", 0.0).toFloat()
    hookText = o.optString("hookText", "")
    hookDur = o.optDouble("hookDur", 3.0).toFloat()
    hookTiming = o.optString("hookTiming", "during")
    // Clamped so Preview can index FONT_RES with it directly; e.g. a stored 40 with five fonts
    // becomes 4.
    hookFontIdx = o.optInt("hookFont", 1).coerceIn(0, FONT_RES.size - 1)
    hookSize = o.optDouble("hookSize", 52.0).toFloat()
    hookColor = o.optInt("hookColor", 0xFF0A1A15.toInt())
    hookBgOn = o.optBoolean("hookBgOn", true)
    hookBgColor = o.optInt("hookBgColor", 0xFFD4A93C.toInt())
    hookPos = o.optString("hookPos", "top")
    hookAnim = o.optString("hookAnim", "fadeSlide")
    frameStyle = o.optString("frameStyle", "classic")
    allMode = o.optString("allMode", "single")
    cineFx = o.optString("cineFx", "none")
    cineInt = o.optDouble("cineInt", 1.0).toFloat()
    cineSpd = o.optDouble("cineSpd", 1.0).toFloat()
    cineGlow = o.optBoolean("cineGlow")
    geoPattern = o.optBoolean("geoPattern")
    geoOp = o.optDouble("geoOp", 0.25).toFloat()
    ornament = o.optBoolean("ornament")
    showTrans = o.optBoolean("showTrans"); transLang = o.optString("transLang", "ar.muyassar")
    ambient = o.optString("ambient", "silence"); ambVol = o.optDouble("ambVol", 50.0).toFloat()
}

// ─── حفظ المشروع: JSON لكل الإعدادات ────────────────────────────────
fun StudioState.toJson(name: String): JSONObject {
    // Mirror of load: each key written here is one load reads with the same name, so
    // load(toJson(x)) restores every saved setting; "name" is read only by the project and look
    // lists, and null strings are written as "" for load to turn back into null.
    return JSONObject()
        .put("name", name)
        .put("surah", surah).put("range", range)
        .put("from", from).put("to", to)
        .put("reciter", reciter.id)
        .put("sfont", siteFont ?: "").put("sfontT", siteFontTitle ?: "")
        .put("font", fontIdx).put("fs", fontScale).put("bold", bold)
        .put("ls", lineSpacing).put("tc", textColor.toArgb()).put("shadow", shadow)
        .put("bg", bgUrl ?: "").put("bgVid", bgVid ?: "")
        .put("size", sizeIdx).put("frame", frame).put("basmala", showBasmala)
        .put("hook", hookOn).put("hookIdx", hookIdx)
        .put("entry", entry).put("exit", exitFx)
        .put("hl", hlStyle).put("hlc", hlColor)
        .put("outW", outW).put("outC", outColor).put("vOff", vOff)
        .put("hookText", hookText).put("hookDur", hookDur).put("hookTiming", hookTiming)
        .put("hookFont", hookFontIdx).put("hookSize", hookSize)
        .put("hookColor", hookColor).put("hookBgOn", hookBgOn).put("hookBgColor", hookBgColor)
        .put("hookPos", hookPos).put("hookAnim", hookAnim)
        .put("frameStyle", frameStyle)
        .put("allMode", allMode)
        .put("cineFx", cineFx).put("cineInt", cineInt)
        .put("cineSpd", cineSpd).put("cineGlow", cineGlow)
        .put("geoPattern", geoPattern).put("geoOp", geoOp)
        .put("ornament", ornament)
        .put("showTrans", showTrans).put("transLang", transLang)
        .put("ambient", ambient).put("ambVol", ambVol)
}

/**
 * Site-format settings handed to the studio; Studio applies them once on its first composition and
 * sets this back to null whether or not they were applied.
 */
var pendingSettings: JSONObject? = null
/**
 * The one StudioState shared by every Studio composition, created on first use, so leaving and
 * reopening the screen keeps all settings and loaded ayahs.
 */
var studioState: StudioState? = null

/**
 * JSONObject.put with a Double throws JSONException for NaN or infinite values, so a broken
 * fontScale, lineSpacing or cinematic value makes the whole call throw.
 */
@Throws(JSONException::class)
fun StudioState.toSite(): JSONObject {
    // SIZES entries are (width, height) pairs in output pixels; they become outputWidth and
    // outputHeight below.
    val (w, h) = SIZES[sizeIdx]
    val singleMode = range == "single"
    val from = this.from
    // Worked values: "single" with from 5 gives ayahEnd 5; "all" with info.count 7 gives ayahStart
    // 1 and ayahEnd 7 (this.to when info is still null, and never below 1); "range" with from 5
    // and to 3 gives ayahEnd 5 so the end never precedes the start.
    val to = if (range == "single") this.from
             else if (range == "all") maxOf(1, info?.count ?: this.to)
             else maxOf(this.from, this.to)
    // Colours go out as six lowercase hex digits with alpha dropped, e.g. 0xFFD4A93C becomes
    // "#d4a93c"; volume 0.75 becomes 75; vOff, hookDur and hookSize are truncated, so 3.9 becomes
    // 3; hlStyle "none" is sent as "glow".
    val obj = JSONObject()
        .put("surah", surah)
        .put("ayahStart", if (range == "all") 1 else from)
        .put("ayahEnd", to)
        .put("reciter", reciter.id)
        .put("font", FONT_NAMES[fontIdx])
        // Format textColor as raw hex (#rrggbb).
        .put("textColor", String.format(Locale.US, "#%06x", textColor.toArgb() and 0xFFFFFF))
        .put("fontWeight", if (bold) "bold" else "normal")
        .put("lineSpacingMultiplier", lineSpacing.toDouble())
        .put("fontSizeMultiplier", fontScale.toDouble())
        .put("textShadow", shadow)
        .put("showBasmala", showBasmala)
        .put("showDecorativeFrame", frame)
        .put("hookEnabled", hookOn)
        .put("outputWidth", w).put("outputHeight", h)
        .put("recitationVolume", (volume * 100).toInt())
        .put("ayahTransition", entry)
        .put("ayahExitTransition", exitFx)
        .put("highlightStyle", if (hlStyle == "none") "glow" else hlStyle)
        .put("highlightColor", hexColor(hlColor))
        .put("textOutlineWidth", outW.toDouble())
        .put("textOutlineColor", hexColor(outColor))
        .put("ayahVerticalOffset", vOff.toInt())
        .put("hookDuration", hookDur.toInt())
        .put("hookTiming", hookTiming)
        .put("hookFont", FONT_NAMES[hookFontIdx])
        .put("hookFontSize", hookSize.toInt())
        .put("hookTextColor", hexColor(hookColor))
        .put("hookBackgroundEnabled", hookBgOn)
        .put("hookBackgroundColor", hexColor(hookBgColor))
        .put("hookPosition", hookPos)
        .put("hookAnimation", hookAnim)
        .put("decorativeFrameStyle", frameStyle)
        // displayMode is "singleAyah" for the single tab and "allAyahs"
        // otherwise; allAyahsLayout carries allMode as is.
        .put("displayMode", if (allMode == "single") "singleAyah" else "allAyahs")
        .put("allAyahsLayout", allMode)
        .put("cinematicEffect", cineFx)
        .put("cinematicIntensity", cineInt.toDouble())
        .put("cinematicSpeed", cineSpd.toDouble())
        .put("cinematicGlow", cineGlow)
        .put("showGeometricPattern", geoPattern)
        .put("geometricPatternOpacity", geoOp.toDouble())
        .put("showVerseOrnament", ornament)
        .put("showTranslation", showTrans)
        .put("translationLang", transLang)
        .put("ambientSound", ambient)
        .put("ambientVolume", ambVol.toInt())
    // The hook text is sent only when the hook is on, and it comes from hookStr rather than the
    // raw hookText field.
    if (hookOn) obj.put("hookText", hookStr)
    // Embed the full native studio snapshot; loadSite prefers it over the
    // keys above.
    obj.put("_native", toJson(""))
    return obj
}

/**
 * Masks off the alpha byte before formatting, e.g. 0x80112233 gives "#112233", so semi-transparent
 * colours lose their transparency.
 */
private fun hexColor(c: Int): String = String.format(Locale.US, "#%06x", c and 0xFFFFFF)

/**
 * Reads the site form, used for payloads from the server or templates; settings the site form does
 * not carry (siteFont, siteFontTitle, bgUrl, bgVid, hookIdx) keep their current values on this
 * path.
 */
fun StudioState.loadSite(s: JSONObject) {
    // Prefer the lossless native snapshot when present.
    s.optJSONObject("_native")?.let { load(it); return }
    surah = s.optInt("surah", 1)
    from = s.optInt("ayahStart", 1)
    // A missing end falls back to the start just read, so a payload with only ayahStart 4 selects
    // ayah 4 alone.
    to = s.optInt("ayahEnd", from)
    // The range never comes back as "all": toSite sends "all" as 1..count, so a seven-ayah surah
    // returns as "range" 1..7, and a one-ayah result as "single".
    range = if (from == to) "single" else "range"
    reciter = RECITERS.firstOrNull { it.id == s.optString("reciter") } ?: reciter
    // An unknown or missing font name gives indexOf -1, which coerceAtLeast turns into index 0.
    fontIdx = FONT_NAMES.indexOf(s.optString("font")).coerceAtLeast(0)
    // parseColor throws on a malformed string; runCatching swallows that and textColor keeps its
    // previous value.
    runCatching {
        textColor = Color(android.graphics.Color.parseColor(s.optString("textColor", "#ecebdc")))
    }
    bold = s.optString("fontWeight") == "bold"
    lineSpacing = s.optDouble("lineSpacingMultiplier", 1.0).toFloat()
    fontScale = s.optDouble("fontSizeMultiplier", 1.0).toFloat()
    // Defaults here differ from load: a site payload without textShadow turns the shadow off,
    // while a native payload without "shadow" turns it on.
    shadow = s.optBoolean("textShadow", false)
    showBasmala = s.optBoolean("showBasmala", false)
    frame = s.optBoolean("showDecorativeFrame", false)
    hlStyle = s.optString("highlightStyle", "glow")
    // The current colour is the fallback, so a missing or malformed highlightColor leaves the
    // highlight unchanged.
    hlColor = parseColorOr(s, "highlightColor", hlColor)
    outW = s.optDouble("textOutlineWidth", 0.0).toFloat()
    outColor = parseColorOr(s, "textOutlineColor", outColor)
    vOff = s.optDouble("ayahVerticalOffset", 0.0).toFloat()
    hookText = s.optString("hookText", "")
    hookDur = s.optDouble("hookDuration", 3.0).toFloat()
    hookTiming = s.optString("hookTiming", "during")
    // Unknown hook font names fall back to index 1.
    hookFontIdx = FONT_NAMES.indexOf(s.optString("hookFont")).takeIf { it >= 0 } ?: 1
    hookSize = s.optDouble("hookFontSize", 52.0).toFloat()
    hookColor = parseColorOr(s, "hookTextColor", hookColor)
    hookBgOn = s.optBoolean("hookBackgroundEnabled", true)
    hookBgColor = parseColorOr(s, "hookBackgroundColor", hookBgColor)
    hookPos = s.optString("hookPosition", "top")
    hookAnim = s.optString("hookAnimation", "fadeSlide")
    frameStyle = s.optString("decorativeFrameStyle", "classic")
    // displayMode "allAyahs" → use allAyahsLayout (default "focusActive");
    // anything else → "single" tab.
    allMode = when (s.optString("displayMode")) {
        "allAyahs" -> s.optString("allAyahsLayout", "focusActive")
        else -> "single"
    }
    // The cinematic, pattern, translation and ambient keys use the same defaults as load, so both
    // paths agree on missing values.
    cineFx = s.optString("cinematicEffect", "none")
    cineInt = s.optDouble("cinematicIntensity", 1.0).toFloat()
    cineSpd = s.optDouble("cinematicSpeed", 1.0).toFloat()
    cineGlow = s.optBoolean("cinematicGlow")
    geoPattern = s.optBoolean("showGeometricPattern")
    geoOp = s.optDouble("geometricPatternOpacity", 0.25).toFloat()
    ornament = s.optBoolean("showVerseOrnament")
    showTrans = s.optBoolean("showTranslation", false)
    transLang = s.optString("translationLang", "ar.muyassar")
    ambient = s.optString("ambientSound", "silence")
    ambVol = s.optDouble("ambientVolume", 50.0).toFloat()
    // The hook flag is set after hookText, so a payload with text but hookEnabled false keeps the
    // text without showing it.
    hookOn = s.optBoolean("hookEnabled", false)
    entry = s.optString("ayahTransition", "none")
    exitFx = s.optString("ayahExitTransition", "none")
    // As in load, playback restarts at the first selected ayah.
    current = 0
    // Missing dimensions default to 1080×1920.
    val w = s.optInt("outputWidth", 1080); val h = s.optInt("outputHeight", 1920)
    // A size pair not present in SIZES, e.g. 720×720 if it is not listed, falls back to index 0.
    sizeIdx = SIZES.indexOfFirst { it.first == w && it.second == h }.coerceAtLeast(0)
}

/** Parse `obj[key]` as a color string into a packed ARGB Int,
 *  falling back to `default` on any error or missing key. */
private fun parseColorOr(obj: JSONObject, key: String, default: Int): Int = try {
    // optString yields "" for a missing key, and parseColor throws on "", so a missing key also
    // returns the default.
    android.graphics.Color.parseColor(obj.optString(key))
} catch (_: Exception) { default }

/**
 * The local project list lives in preferences file "s" under "projects"; unreadable JSON gives an
 * empty array instead of an exception.
 */
fun projects(c: Context): JSONArray =
    try { JSONArray(c.getSharedPreferences("s", 0).getString("projects", "[]")) } catch (_: Exception) { JSONArray() }

// Off-thread image decode via DiskCache, cached per url and sample size.
val bmpCache = HashMap<String, ImageBitmap?>()
/**
 * Runs on IO; the key includes the sample size, so the same URL decoded at 2 and at 4 occupies two
 * entries.
 */
suspend fun loadBmp(url: String, sample: Int): ImageBitmap? = withContext(Dispatchers.IO) {
    val key = "$url#$sample"
    // A null result is stored, but getOrPut treats a key mapped to null as absent, so a failed
    // decode is retried on the next call.
    bmpCache.getOrPut(key) {
        try {
            // The whole cached payload is read into memory before decoding.
            val bytes = DiskCache.get(url).readBytes()
            // inSampleSize 2 halves each dimension, so a 1080×1920 image decodes to 540×960 with a
            // quarter of the pixels.
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
        } catch (_: Exception) { null }
    }
}


@Composable
fun Studio() {
    // remember runs this once per Studio composition; applying pendingSettings through
    // openProject(always = true) sets pendFrom and pendTo, and since the surah effect below skips
    // its early return while pendTo is non-zero, the saved range is applied after the ayahs reload
    // even when the surah is unchanged.
    val st = remember {
        (studioState ?: StudioState().also { studioState = it }).also { s ->
            // إعدادات معلّقة: تُطبَّق ما لم يكن تصدير جارياً، وتُمسَح في كل حال
            pendingSettings?.let { site ->
                if (!s.exporting) try { s.openProject(always = true) { loadSite(site) } } catch (e: Exception) {}
                // Cleared after the attempt, including when an export is running or loadSite
                // throws, so stale settings are never applied later.
                pendingSettings = null
            }
        }
    }
    val sc = rememberCoroutineScope()
    // One player holder per Studio composition; playAt, stop and the tabs all receive this same
    // instance.
    val mp = remember { Pl() }
    // Releases the holder when Studio leaves the composition.
    DisposableEffect(Unit) { onDispose { mp.release() } }
    val ctxA = LocalContext.current
    // معاينة الصوت المحيط أثناء التشغيل، وإيقافها عند التوقف أو اختيار الصمت
    LaunchedEffect(st.playing, st.ambient, st.ambVol) {
        // The effect restarts on every change of its three keys; turning playback off or choosing
        // "silence" stops the ambient preview at once.
        if (!st.playing || st.ambient == "silence") AmbPrev.stop() else {
            // A new key value cancels this effect during the delay, so dragging the volume slider
            // starts the ambient sound only once it rests for 250 ms.
            delay(250)
            try {
                // Started on IO; any failure is dropped and the studio carries on without ambient
                // sound.
                withContext(Dispatchers.IO) { AmbPrev.start(ctxA, st.ambient, st.ambVol) }
            } catch (e: Exception) {}
        }
    }

    // كل تحميل شبكة في طبقة حماية مستقلة — فشل جزء لا يُسقط آخر
    LaunchedEffect(Unit) {
        // Each fetch has its own try, so a failed surah list does not stop the background lists,
        // and a failed list keeps its previous value.
        try {
            // Maps the surah list into SurahInfo, one entry per element of "data".
            st.surahs = org.json.JSONObject(Api.ext("https://api.alquran.cloud/v1/surah"))
                .getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).let { s -> SurahInfo(s.getInt("number"), s.getString("name"), s.getString("englishName"), s.getInt("numberOfAyahs"), s.getString("revelationType")) } } }
        } catch (e: Exception) {}
        try {
            // Signed-in users see public assets plus their own; others see public assets only.
            val rFilter = if (Api.uid != null) "&or=(is_public.eq.true,user_id.eq.${Api.uid})" else "&is_public=eq.true"
            // At most 300 background images, newest first.
            val imgA = Api.get("assets?select=id,path,required_feature&kind=eq.background_image$rFilter&order=created_at.desc&limit=300")
            val imgs = (0 until imgA.length()).map { i -> imgA.getJSONObject(i).let { a ->
                val p = a.getString("path"); Plan.assetId[p] = a.optString("id")
                a.optString("required_feature").let { r -> if (r.isNullOrBlank() || r == "null") null else r }
                    ?.let { r -> Plan.req[p] = r }
                p } }
            st.bgImages = imgs
        } catch (e: Exception) {}
        try {
            val rFilter = if (Api.uid != null) "&or=(is_public.eq.true,user_id.eq.${Api.uid})" else "&is_public=eq.true"
            // Videos use the same visibility filter with a limit of 100 and also fetch the title.
            val vA = Api.get("assets?select=id,path,title,required_feature&kind=eq.background_video$rFilter&order=created_at.desc&limit=100")
            val db = (0 until vA.length()).map { i -> vA.getJSONObject(i).let { a ->
                val p = a.getString("path"); Plan.assetId[p] = a.optString("id")
                a.optString("required_feature").let { r -> if (r.isNullOrBlank() || r == "null") null else r }
                    ?.let { r -> Plan.req[a.getString("path")] = r }
                // A blank title gets a default label; the thumbnail slot is null, so Thumb grabs a
                // frame from the video itself.
                Triple(a.optString("title").ifBlank { "فيديو خلفية" }, a.getString("path"), null) } }
            // فيديوهات مدمجة تتطلب الباقة المميزة، وتُضاف ما لم ترد في قائمة الخادم
            val builtins = listOf(
                Triple("فيديو أمواج البحر الساكنة", "https://vjs.zencdn.net/v/oceans.mp4",
                    "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?auto=format&fit=crop&w=300&q=70"),
                Triple("فيديو تفتح الزهور والطبيعة", "https://interactive-examples.mdn.mozilla.net/media/cc0-videos/flower.mp4",
                    "https://images.unsplash.com/photo-1490750967868-88aa4486c946?auto=format&fit=crop&w=300&q=70")
            )
            // Both built-in videos require the "premium_backgrounds" feature, whether or not the
            // server list contains them.
            builtins.forEach { b -> Plan.req[b.second] = "premium_backgrounds" }
            // Server entries come first and win on duplicates: if the server lists a built-in URL,
            // the built-in copy is dropped.
            st.bgVidItems = db + builtins.filter { b -> db.none { it.second == b.second } }
            // bgVideos is the URL column of bgVidItems in the same order.
            st.bgVideos = st.bgVidItems.map { it.second }
        } catch (e: Exception) {}
        // Plan.refresh runs after the maps above are filled; bgLoading goes false even when both
        // fetches failed, so BgTab swaps its spinner for the empty-list text.
        Plan.refresh()
        st.bgLoading = false
    }
    // تحميل خط الموقع عند تغيّره بمهلة 60 ثانية، وإسقاطه عند غيابه أو فشل التحميل
    LaunchedEffect(st.siteFont) { st.siteFontTf = st.siteFont?.let { f -> try { boundedIO(60_000L) { Typeface.createFromFile(DiskCache.get(f)) } } catch (e: Exception) { null } } }
    // Restarts on a surah, language or visibility change; while translations are hidden nothing is
    // fetched and the old list is left as is.
    LaunchedEffect(st.surah, st.transLang, st.showTrans) {
        if (!st.showTrans) { return@LaunchedEffect }
        // Cleared before fetching so Preview does not show another surah's translation while the
        // request runs.
        st.transTexts = emptyList()
        try {
            val s = Api.ext("https://api.alquran.cloud/v1/surah/${st.surah}/editions/${st.transLang}")
            val a = org.json.JSONObject(s).getJSONArray("data").getJSONObject(0).getJSONArray("ayahs")
            // Stored by position, so Preview reads ayah n at index n - 1.
            st.transTexts = (0 until a.length()).map { a.getJSONObject(it).getString("text") }
        } catch (e: Exception) {}
    }
    // خريطة مقاطع القارئ لهذه السورة
    LaunchedEffect(st.surah, st.reciter) {
        // Cleared first so Preview falls back to estimated word timing while the map loads; a
        // failed load leaves it null.
        st.segMap = null
        runCatching { st.segMap = QPlayer.loadSegMap(st.reciter.folder, st.surah) }
    }
    // تحميل آيات السورة
    LaunchedEffect(st.surah) {
        // Returning to the Studio keeps the surah's loaded verses and the chosen range.
        if (st.ayahsOf == st.surah && st.pendTo == 0 && st.ayahs.isNotEmpty()) return@LaunchedEffect
        // Clears the ayahs and stops playback so the old surah's audio does not keep running under
        // the new text.
        st.ayahs = emptyList(); st.stop(mp)
        try {
            val s = Api.ext("https://api.alquran.cloud/v1/surah/${st.surah}/quran-uthmani")
            val a = org.json.JSONObject(s).getJSONObject("data").getJSONArray("ayahs")
            // For ayah 1 of every surah except 1 and 9, the first four space-separated words are
            // dropped when there are more than four, e.g. a six-word text keeps its last two
            // words.
            st.ayahs = (0 until a.length()).map { i ->
                val o = a.getJSONObject(i); var t = o.getString("text")
                // حذف البسملة (أول أربع كلمات) الملتصقة بأول آية، عدا الفاتحة والتوبة
                if (o.getInt("numberInSurah") == 1 && st.surah != 1 && st.surah != 9) { val p = t.split(" "); if (p.size > 4) t = p.drop(4).joinToString(" ") }
                Ayah(o.getInt("numberInSurah"), t)
            }
            // Marks which surah the ayahs belong to; the early return above relies on it.
            st.ayahsOf = st.surah
            // The reset to ayah 1 happens first, so a pending range (pendTo > 0) set by
            // openProject or studioRestoreAt overrides it; the pending values are then zeroed so
            // they apply once.
            st.from = 1; st.to = 1; st.current = 0
            // مدى معلّق: يُطبَّق بعد تحميل الآيات
            if (st.pendTo > 0) { st.range = "range"; st.from = st.pendFrom; st.to = st.pendTo; st.pendFrom = 0; st.pendTo = 0 }
        } catch (e: Exception) {}
    }

    // عدّاد زمني أثناء التشغيل
    LaunchedEffect(st.playing) {
        // Samples position and duration every 40 ms, about 25 times a second; the loop ends on the
        // first check after playing turns false, and player errors from a released or unprepared
        // player are ignored.
        while (st.playing) {
            try { st.pos = mp.currentPosition; st.dur = mp.duration } catch (e: Exception) {}
            delay(40)
        }
    }

    // سجلّ تراجع/إعادة بلقطات من حالة الاستوديو (يُتجاهل ما تُحدثه الاستعادة نفسها)
    val hist = remember { mutableStateListOf<String>() }
    // Index of the current entry in hist; -1 until the first snapshot arrives.
    val hi = remember { mutableStateOf(-1) }
    // Snapshots arriving before this elapsedRealtime value are dropped, so a restore's own writes
    // do not become new history entries.
    val ignoreUntil = remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) {
        // snapshotFlow re-emits whenever any state read by snapDo changes, so each edit to a saved
        // setting produces a new JSON string.
        snapshotFlow { snapDo(st) }.collectLatest { s ->
            if (SystemClock.elapsedRealtime() < ignoreUntil.value) return@collectLatest
            // Drops the redo branch: with hist [A, B, C] and hi 0, a new D removes C and B, giving
            // [A, D] with hi 1.
            while (hi.value + 1 < hist.size) hist.removeAt(hist.size - 1)
            // An unchanged snapshot, e.g. the same value set twice, adds no entry.
            if (hist.lastOrNull() == s) return@collectLatest
            hist.add(s); hi.value = hist.size - 1
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("استوديو آية ريلز", color = Dim, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Undo needs an earlier entry (hi > 0) and is blocked during export, as
            // studioRestoreAt also checks.
            TextButton(onClick = { studioRestoreAt(hist, st, mp, ignoreUntil, hi, hi.value - 1) }, enabled = hi.value > 0 && !st.exporting) { Text("<") }
            // Redo needs an entry after hi.
            TextButton(onClick = { studioRestoreAt(hist, st, mp, ignoreUntil, hi, hi.value + 1) }, enabled = hi.value >= 0 && hi.value < hist.size - 1 && !st.exporting) { Text(">") }
            Spacer(Modifier.width(6.dp))
            Text("الاستوديو", color = gold, fontSize = 22.sp)
        }
        Spacer(Modifier.height(8.dp))
        Preview(st)
        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) {
            Column(Modifier.padding(10.dp)) {
                Text("موجة صوت الآية الحالية (اضغط للتقديم)", color = Dim, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                WaveLane(st, mp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Player(st, mp)
        Spacer(Modifier.height(10.dp))
        val ctx = LocalContext.current
        // Checks run before any state changes: an empty selection (ayahs still loading) or more
        // than 30 ayahs only sets a message.
        Button(onClick = {
            val sel = st.selected
            if (sel.isEmpty()) { st.expMsg = "اختر آية أولًا (الآيات ما زالت تُحمَّل)"; return@Button }
            if (sel.size > 30) { st.expMsg = "الحد الأقصى 30 آية في الفيديو الواحد"; return@Button }
            st.stop(mp)
            st.exporting = true; st.expStart = SystemClock.elapsedRealtime(); st.expUri = null; st.expPct = 0f; st.expMsg = "جارٍ التحقق من رصيد الفيديوهات…"
            co.dalreren.native_.EXPORT_CANCEL = false
            ExportService.start(ctx)
            st.expJob = appScope.launch { exportVideo(sel, ctx, st) }
        }, enabled = !st.exporting, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text(if (st.exporting) "جارٍ التصدير…" else "إنشاء الفيديو (MP4)")
        }
        // ساعة تُحدَّث كل نصف ثانية لعرض الزمن المنقضي والمتبقي
        if (st.exporting) {
            // This clock exists only while exporting; when the block leaves the composition its
            // LaunchedEffect loop is cancelled.
            val nowT = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
            LaunchedEffect(Unit) { while (true) { nowT.value = SystemClock.elapsedRealtime(); delay(500) } }
            val el = (nowT.value - st.expStart) / 1000.0
            // Remaining time is elapsed × (1 − progress) / progress: 30 s at 25% gives 30 × 0.75 /
            // 0.25 = 90 s; -1 means not yet estimated.
            val pc = st.expPct.coerceIn(0f, 1f)
            // التقدير يُخفى تحت 12% وفي أول 3 ثوانٍ
            val eta = if (pc > 0.12f && el > 3.0) (el * (1f - pc) / pc).toInt() else -1
            Card(Modifier.fillMaxWidth().padding(top = 8.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The leading U+200E mark keeps the percentage left-to-right inside
                        // right-to-left text.
                        Text("\u200e${(pc * 100).toInt()}%", color = gold, fontSize = 28.sp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(st.expMsg, fontSize = 13.sp)
                            Text("\u200eمضى ${mmss(el.toInt())}" + if (eta >= 0) " • المتبقي تقريبًا ${mmss(eta)}" else " • جارٍ تقدير الوقت المتبقي…", color = Dim, fontSize = 12.sp)
                        }
                    }
                    LinearProgressIndicator(progress = pc, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), color = gold)
                    // Remembered inside the export card, so the confirm dialog resets when a new
                    // export starts.
                    val confirmCancel = remember { mutableStateOf(false) }
                    OutlinedButton(onClick = { confirmCancel.value = true }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp).height(44.dp)) { Text("إلغاء التصدير") }
                    if (confirmCancel.value) AlertDialog(onDismissRequest = { confirmCancel.value = false },
                        title = { Text("إلغاء التصدير؟") }, text = { Text("سيتوقف العمل وتُحذف الأجزاء المؤقتة، ولن يُخصم رصيد فيديو.") },
                        confirmButton = { TextButton(onClick = { confirmCancel.value = false; ExportService.cancel(ctx); st.expMsg = "تم إلغاء التصدير" }) { Text("إلغاء التصدير") } },
                        dismissButton = { TextButton(onClick = { confirmCancel.value = false }) { Text("متابعة") } }
                    )
                }
            }
        }
        // Shown only after export; the message is red when it starts with the failure word,
        // otherwise dim.
        if (!st.exporting && st.expMsg.isNotEmpty()) Text(st.expMsg, modifier = Modifier.padding(top = 10.dp), color = if (st.expMsg.startsWith("فشل")) red else Dim, fontSize = 13.sp)
        if (st.expUri != null) {
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Opens the result with a view intent and read permission on the URI so the
                // receiving app can open it.
                OutlinedButton(onClick = {
                    ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(st.expUri, "video/mp4").addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }, modifier = Modifier.weight(1f)) { Text("تشغيل") }
                OutlinedButton(onClick = {
                    ctx.startActivity(android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SEND).setType("video/mp4").putExtra(android.content.Intent.EXTRA_STREAM, st.expUri).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION), "مشاركة"))
                }, modifier = Modifier.weight(1f)) { Text("مشاركة") }
            }
            // مشاركة مباشرة لكل تطبيق على حدة
            val shareApps = listOf("واتساب" to "com.whatsapp", "تيك توك" to "com.zhiliaoapp.musically",
                "فيسبوك" to "com.facebook.katana", "إنستغرام" to "com.instagram.android")
            // Four share targets in rows of two.
            shareApps.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each button shares directly to one package name, skipping the chooser.
                    row.forEach { (n, pk) -> OutlinedButton(onClick = { shareToApp(ctx, st.expUri!!, pk, n) }, modifier = Modifier.weight(1f).height(44.dp)) { Text(n) } }
                }
            }
        }
        // إرسال إلى تيليجرام — يظهر بعد تجهيز الفيديو للمستخدم المسجّل
        if (st.expUri != null && Api.token != null) {
            // These states are remembered inside the block shown only while expUri and a token
            // exist, so they reset when it disappears.
            val tgBusy = remember { mutableStateOf(false) }
            val tgPct = remember { mutableStateOf(0) }
            val tgStage = remember { mutableStateOf("") }
            val tgOk = remember { mutableStateOf<Boolean?>(null) }
            val tgMsg = remember { mutableStateOf("") }
            OutlinedButton(onClick = {
                tgBusy.value = true; tgOk.value = null; tgPct.value = 0; tgStage.value = "بدء"
                sc.launch {
                    // Any exception from the send becomes (false, fixed message); the callback
                    // updates percent and stage while it runs.
                    runCatching {
                        sendToTelegram(ctx, st.expUri!!) { pct, stage -> tgPct.value = pct; tgStage.value = stage }
                    }.getOrDefault(false to "تعذّر الإرسال — تحقق من الاتصال وإعداد تيليجرام في لوحة المدير").let { (ok, m) -> tgOk.value = ok; tgMsg.value = m }
                    // Busy is cleared after either outcome, which re-enables the button.
                    tgBusy.value = false; tgStage.value = ""
                }
            }, enabled = !tgBusy.value, modifier = Modifier.fillMaxWidth().padding(top = 10.dp).height(44.dp)) {
                // After a failure the label changes to a retry prompt.
                Text(if (tgOk.value == false) "إعادة المحاولة: إرسال إلى Telegram" else "إرسال إلى Telegram")
            }
            if (tgBusy.value) {
                Text("\u200e${tgPct.value}% • ${tgStage.value}", modifier = Modifier.padding(top = 4.dp), color = Dim, fontSize = 12.sp)
                LinearProgressIndicator(progress = tgPct.value / 100f, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = gold)
            }
            if (!tgBusy.value && tgOk.value != null) Text(if (tgOk.value == true) "✅ ${tgMsg.value}" else "❌ ${tgMsg.value}", modifier = Modifier.padding(top = 4.dp), color = Color(if (tgOk.value == true) 0xFF9FE3B8 else 0xFFFF8A80), fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        // The tab index lines up with the when branches below; adding a name means adding a
        // branch.
        val tab = remember { mutableStateOf(0) }
        val names = listOf("السورة", "القارئ", "الخلفية", "الخط", "العرض", "القوالب", "مشاريعي", "أفكار ✨", "Pixabay", "تلاوتي 🎙")
        ScrollableTabRow(selectedTabIndex = tab.value, containerColor = bg, edgePadding = 0.dp) {
            names.forEachIndexed { i, n -> Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(n) }) }
        }
        Spacer(Modifier.height(10.dp))
        // انتقال متلاشٍ بين التبويبات
        Crossfade(targetState = tab.value, animationSpec = tween(200), label = "stab") { t ->
            Column {
                // Index 9 and anything beyond fall to the else branch, RecordTab.
                when (t) {
                    0 -> SurahTab(st, mp); 1 -> ReciterTab(st, mp); 2 -> BgTab(st); 3 -> FontTab(st)
                    4 -> DisplayTab(st); 5 -> TemplateTab(st); 6 -> ProjectsTab(st)
                    7 -> IdeasTab(st); 8 -> PixabayTab(st); else -> RecordTab(st, mp)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/**
 * Restores undo or redo entry at; the caller passes hi.value ± 1 and this function validates it.
 */
fun studioRestoreAt(
    history: SnapshotStateList<String>,
    state: StudioState,
    pl: Pl,
    lockUntil: MutableState<Long>,
    historyIndex: MutableState<Int>,
    at: Int
) {
    // An index outside the list, or any call during export, does nothing.
    if (at >= 0 && at < history.size && !state.exporting) {
        val o = JSONObject(history[at])
        // Playback stops before loading so the old player does not play audio of a different
        // selection.
        state.stop(pl)
        // Blocks snapshot recording for 1.5 s, covering both this load and the ayah reload a surah
        // change triggers.
        lockUntil.value = SystemClock.elapsedRealtime() + 1500
        // Compared before load overwrites surah.
        val same = o.optInt("surah", 1) == state.surah
        state.load(o)
        // For the same surah the surah effect does not rerun, so the from and to set by load
        // remain; "all" needs no pending range since it ignores from and to.
        historyIndex.value = at
        // A different surah loads its verses later, so the saved range is applied once they arrive.
        if (!same && o.optString("range") != "all") {
            state.pendFrom = o.optInt("from", 1)
            state.pendTo = o.optInt("to", 1)
        }
    }
}

// لقطة سجلّ التراجع: كل إعدادات المشروع نصًّا (قراءتها داخل snapshotFlow تجعل أي تعديل لقطة جديدة)
fun snapDo(st: StudioState): String = st.toJson("").toString()

/**
 * Whole seconds to m:ss, e.g. 125 gives "2:05".
 */
fun mmss(seconds: Int): String = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)

/**
 * Resets the state to a stopped, empty position after killing the player held by mp.
 */
fun StudioState.stop(mp: Pl) { mp.kill(); playing = false; pos = 0; dur = 0 }

/**
 * Plays ayah i of the current selection and, through the completion listener, chains to the next
 * one.
 */
fun StudioState.playAt(mp: Pl, i: Int) {
    val sel = selected
    // No selection: an error text is shown and nothing plays.
    if (sel.isEmpty()) { err = "\u0627\u0644\u0622\u064a\u0627\u062a \u0644\u0645 \u062a\u064f\u062d\u0645\u064e\u0651\u0644 \u0628\u0639\u062f \u0623\u0648 \u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a\u060c \u062d\u0627\u0648\u0644 \u0628\u0639\u062f \u062b\u0648\u0627\u0646\u064d"; return }
    err = ""
    // Clamped into the selection, e.g. i 7 with three selected ayahs plays index 2; current
    // follows so Preview shows the same ayah.
    val idx = i.coerceIn(0, sel.size - 1); current = idx
    // Surah and ayah are zero-padded to three digits, e.g. surah 2 ayah 255 gives "002255.mp3"
    // under the reciter's folder.
    val url = "https://everyayah.com/data/" + reciter.folder + "/" +
        String.format(Locale.US, "%03d%03d", surah, sel[idx].n) + ".mp3"
    mp.kill(); pos = 0; dur = 0
    // The generation is read after kill; every listener below compares mp.gen with g, so if gen
    // changes before a callback fires, that callback does nothing.
    val g = mp.gen
    try {
        val p = MediaPlayer()
        // The new player is stored in mp.p before preparation starts.
        mp.p = p
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        p.setDataSource(DiskCache.pathOrUrl(url))
        // Callbacks from a player that has since been replaced (generation changed) are ignored.
        p.setOnPreparedListener { player ->
            if (mp.gen != g) return@setOnPreparedListener
            // Volume and speed are applied on prepare, so changes made while an ayah loads take
            // effect; a speed error is swallowed and playback continues at normal speed.
            mp.ready = true
            try { player.setVolume(volume, volume) } catch (_: Exception) {}
            player.start()
            if (speed != 1f) {
                try { player.playbackParams = PlaybackParams().setSpeed(speed) } catch (_: Exception) {}
            }
            // playing turns true only once audio starts, so the position ticker and highlight
            // begin with real playback.
            playing = true
        }
        // Uses sel and idx captured at call time: repeat "ayah" replays idx; otherwise the next
        // index plays, then "range" wraps to 0, else playback ends, e.g. three ayahs, idx 2,
        // repeat "none" stops.
        p.setOnCompletionListener {
            if (mp.gen == g) {
                mp.ready = false
                if (repeat == "ayah") {
                    playAt(mp, idx)
                } else {
                    val nxt = idx + 1
                    if (nxt < sel.size) playAt(mp, nxt)
                    else if (repeat == "range") playAt(mp, 0)
                    else { playing = false; pos = 0 }
                }
            }
        }
        // Returning true marks the error handled, which keeps MediaPlayer from also calling the
        // completion listener and advancing.
        p.setOnErrorListener { _, what, extra ->
            if (mp.gen == g) {
                playing = false
                mp.ready = false
                // The message includes the platform's what/extra codes.
                err = "\u062a\u0639\u0630\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0635\u0648\u062a (\u0643\u0648\u062f " +
                    what + "/" + extra +
                    "). \u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0623\u0648 \u062c\u0631\u0651\u0628 \u0642\u0627\u0631\u0626\u064b\u0627 \u0622\u062e\u0631."
            }
            true
        }
        // Preparation is asynchronous; the prepared listener above starts playback.
        p.prepareAsync()
    } catch (e: Exception) {
        // Covers synchronous failures such as setDataSource throwing.
        playing = false
        err = "\u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0635\u0648\u062a"
    }
}


@Composable
fun Preview(st: StudioState) {
    // The output size sets the preview aspect ratio.
    val (w, h) = SIZES[st.sizeIdx]
    val selected = st.selected
    // The current index is clamped to the last selected ayah; cur is null while nothing is
    // selected, which shows "…".
    val cur = selected.getOrNull(st.current.coerceAtMost(maxOf(0, selected.size - 1)))
    val bgState = remember { mutableStateOf<ImageBitmap?>(null) }
    // Background image decoded at half size, reloaded when bgUrl changes.
    LaunchedEffect(st.bgUrl) { bgState.value = st.bgUrl?.let { loadBmp(it, 2) } }
    // The downloaded site typeface wins once loaded; until then the built-in font at fontIdx is
    // used.
    val family = st.siteFontTf?.let { FontFamily(it) } ?: FontFamily(Font(FONT_RES[st.fontIdx]))
    val ratio = w.toFloat() / h

    // viewport boyutu
    val frameMod = if (ratio < 1f) Modifier.fillMaxWidth(0.72f).heightIn(max = 520.dp) else Modifier.fillMaxWidth()
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        BoxWithConstraints(
            frameMod.aspectRatio(ratio).clip(RoundedCornerShape(14.dp)).border(1.dp, Line, RoundedCornerShape(14.dp))
                .background(Brush.verticalGradient(listOf(Color(0xFF0B211A), Bg)))
        ) {
            // Preview width in dp; sizes below are expressed against the 1080-pixel output and
            // multiplied by wDp / 1080.
            val wDp = maxWidth
            // arka plan
            if (st.bgVid != null) {
                key(st.bgVid) {
                    VideoBg(st.bgVid!!, Modifier.fillMaxSize())
                }
                // Semi-transparent black overlay above the background keeps the text readable.
                Box(Modifier.fillMaxSize().background(Color(0x66000000)))
            } else bgState.value?.let { img ->
                Image(img, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.fillMaxSize().background(Color(0x66000000)))
            }

            val co = st.opts()
            // sinematik efekt katmanı
            val cineState = remember { mutableStateOf(0L) }
            // The ticker restarts when the effect changes and writes the time the canvas reads.
            LaunchedEffect(co.cineEffect) { previewTicker(co, cineState) }
            // The canvas reads cineState, so each tick redraws the cinematic layer.
            Canvas(Modifier.fillMaxSize()) { canvasBlock(co, st, cineState) }
            // çözünürlük etiketi (preview)
            Text(
                "\u200e$w × $h", color = Gold, fontSize = 9.sp,
                modifier = Modifier.align(Alignment.TopStart).padding(8.dp)
                    .background(Color(0x99071210)).padding(4.dp)
            )
            // hook
            if (st.hookOn) {
                // Hook size is given in output pixels: hookSize 52 on a 300 dp preview gives 52 ×
                // 300 / 1080 ≈ 14.4 sp.
                val sz = (wDp.value * st.hookSize / 1080f).sp
                Text(
                    st.hookStr, color = Color(st.hookColor), fontSize = sz, fontWeight = FontWeight.Bold,
                    fontFamily = FontFamily(Font(FONT_RES[st.hookFontIdx])),
                    modifier = Modifier.align(
                        if (st.hookPos == "center") Alignment.Center
                        else if (st.hookPos == "bottom") Alignment.BottomCenter else Alignment.TopCenter
                    ).padding(top = if (st.hookPos == "top") 34.dp else 0.dp, bottom = if (st.hookPos == "bottom") 60.dp else 0.dp)
                        .let { if (st.hookBgOn) it.background(Color(st.hookBgColor), RoundedCornerShape(8.dp)).padding(horizontal = 12.dp, vertical = 4.dp) else it }
                )
            }
            // besmele
            if (st.showBasmala && st.surah != 1 && st.surah != 9) {
                // The basmala sits lower (8.5% of height) unless a top hook takes that space, then
                // 6%.
                val frac = (if (st.hookOn && st.hookPos == "top") 0.06f else 0.085f)
                Text(
                    BASMALA, color = Gold, fontSize = (wDp.value * 0.042f).sp, fontFamily = family, textAlign = TextAlign.Center,
                    modifier = Modifier.align(Alignment.TopCenter).offset(y = (wDp.value / ratio * frac).dp)
                )
            }

            // Ayet metni
            val fx = if (st.playing && st.dur > 0) fxCalc(st.entry, st.exitFx, st.pos / 1000.0, st.dur / 1000.0) else Fx()
            // Pixel density converts the dp-based effect offsets into layer pixels.
            val density = LocalDensity.current.density

            // çok ayet/sayfa/sure: okunan ayet accent, KOMŞULAR da görünür
            val multi = st.allMode != "single" && selected.size > 1
            // The multi-ayah layout applies only when allMode is not "single" and more than one
            // ayah is selected.
            if (multi) {
                val ci = st.current.coerceIn(0, selected.size - 1)
                // Shows up to four ayahs starting one before the current: current 0 gives 0..3,
                // current 5 of 10 gives 4..7, current 9 of 10 gives 8..9.
                val lo = maxOf(0, ci - 1); val hi = minOf(selected.size - 1, lo + 3)
                Column(Modifier.align(Alignment.Center).padding(horizontal = 22.dp, vertical = 40.dp),
                    verticalArrangement = Arrangement.spacedBy((wDp.value * 0.020f).dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    for (k in lo..hi) {
                        // In "continuous" mode every visible ayah is drawn as current.
                        val isCur = k == ci || st.allMode == "continuous"
                        val ay = selected[k]
                        // Appends the ayah number between the two escaped bracket characters.
                        val mvText = "${ay.text} \uFD3F${ay.n}\uFD3E"
                        if (st.allMode == "cards") {
                            Box(Modifier.fillMaxWidth()
                                .background(if (isCur) Color(0x44C9A84C) else Color(0x22FFFFFF), RoundedCornerShape(10.dp))
                                .padding(8.dp), contentAlignment = Alignment.Center) {
                                MvText(mvText, isCur, st, family, wDp.value)
                            }
                        } else Box(Modifier.graphicsLayer { this.alpha = if (isCur) 1f else 0.3f }) {
                            // Non-current ayahs are dimmed to 30% opacity.
                            MvText(mvText, isCur, st, family, wDp.value)
                        }
                    }
                }
            }
            // In multi mode this column is still composed but squeezed to 0 dp, so the single-ayah
            // text does not show.
            Column(Modifier.align(Alignment.Center).then(if (multi) Modifier.size(0.dp) else Modifier)
                .offset(y = (st.vOff * wDp.value / 1080f).dp).padding(horizontal = 22.dp)
                .graphicsLayer { fxLayerBlock(fx, wDp.value, density) },
                verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // Texts over 120 characters use 5.8% of the width instead of 8.5%: on a 300 dp
                // preview at scale 1 that is 17.4 sp against 25.5 sp.
                val isTall = (cur?.text?.length ?: 0) > 120
                val baseFontSize = (if (isTall) 0.058f else 0.085f) * wDp.value * st.fontScale
                val text = cur?.text ?: "…"
                // Reciter segment timings apply only when not using a recording; segMap is keyed
                // by ayah number.
                val starts = if (cur != null && !st.useRec) st.segMap?.get(cur.n) else null
                val wStarts = if (cur != null && !st.useRec) wordStartsFor(text, starts) else null
                // -1 means no highlight; with segment starts the word comes from the position in
                // seconds, otherwise it is estimated from position over duration.
                val active = if (!st.playing || st.dur <= 0 || cur == null || st.hlStyle == "none") -1
                             else if (wStarts != null) wordIdxFromStarts(wStarts, st.pos / 1000.0)
                             else wordIndexAt(text, st.pos / 1000.0, st.dur / 1000.0)
                // aktif kelime vurgusu
                val ranges = wordRanges(text)
                val annotated = buildAnnotatedString {
                    append(text)
                    // The index is checked against the word ranges, since an estimate or timing
                    // table can exceed the word count.
                    if (active in ranges.indices) {
                        val hlC = Color(st.hlColor)
                        val span = when (st.hlStyle) {
                            "glow" -> SpanStyle(color = hlC, shadow = Shadow(color = hlC, blurRadius = 28f))
                            "underline" -> SpanStyle(color = hlC, textDecoration = TextDecoration.Underline)
                            "background" -> SpanStyle(color = Color(0xFF0A1A15), background = hlC)
                            else -> SpanStyle(color = hlC, fontWeight = FontWeight.Bold)
                        }
                        // Word ranges are inclusive, while addStyle's end is exclusive, hence the
                        // +1.
                        addStyle(span, ranges[active].first, ranges[active].last + 1)
                    }
                }
                val weight = if (st.bold) FontWeight.Bold else FontWeight.Normal
                // The outline is a stroked copy drawn under the filled text; the stroke width
                // scales like other sizes, e.g. outW 4 at 300 dp and density 3 gives 4 × 300 /
                // 1080 × 3 ≈ 3.3 px.
                if (st.outW > 0f) {
                    // kontur: önce çizgi, üstüne dolgu metni
                    Box(contentAlignment = Alignment.Center) {
                        // Both layers share the same line height so the stroke and fill stay
                        // aligned.
                        val lineH = baseFontSize * 1.7f
                        Text(text,
                            color = Color(st.outColor), fontSize = baseFontSize.sp, fontWeight = weight,
                            fontFamily = family, textAlign = TextAlign.Center, lineHeight = (st.lineSpacing * lineH).sp,
                            style = TextStyle(drawStyle = Stroke(width = st.outW * wDp.value / 1080f * density, join = StrokeJoin.Round))
                        )
                        Text(annotated,
                            color = st.textColor, fontSize = baseFontSize.sp, fontWeight = weight,
                            fontFamily = family, textAlign = TextAlign.Center, lineHeight = (lineH * st.lineSpacing).sp
                        )
                    }
                } else {
                    // The drop shadow applies only without an outline.
                    Text(annotated,
                        color = st.textColor, fontSize = baseFontSize.sp, fontWeight = weight,
                        fontFamily = family, textAlign = TextAlign.Center, lineHeight = (baseFontSize * 1.7f * st.lineSpacing).sp,
                        style = TextStyle(shadow = if (st.shadow) Shadow(Color.Black, Offset(2f, 2f), 8f) else null)
                    )
                }
                // Ayah number badge below the text.
                if (cur != null) Box(Modifier.padding(top = 12.dp).size(26.dp)
                    .border(1.dp, Gold, CircleShape), contentAlignment = Alignment.Center) {
                    Text("${cur.n}", color = Gold, fontSize = 11.sp)
                }
                if (st.showTrans && cur != null) {
                    // Translations are indexed by position, so ayah n uses index n − 1; a missing
                    // entry shows nothing.
                    val t = st.transTexts.getOrNull(cur.n - 1)
                    if (t != null) Text(t, color = Color(0xFFC4C2B2), fontSize = (wDp.value * 0.032f).sp,
                        textAlign = TextAlign.Center, modifier = Modifier.padding(top = 8.dp))
                }
            }
            // alt etiket
            Column(Modifier.align(Alignment.BottomCenter).padding(bottom = 14.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                // The surah name is shown without its leading prefix; an unknown name or ayah
                // leaves blanks.
                Text("سورة ${st.info?.name?.removePrefix("سُورَةُ ") ?: ""} • آية ${cur?.n ?: ""}", color = Gold, fontSize = 11.sp, fontFamily = family)
                Text(st.reciter.name, color = Dim, fontSize = 9.sp)
                Text("DalreRen", color = Dim, fontSize = 8.sp)
            }
            // ilerleme çizgisi
            val prog = if (st.dur > 0) st.pos.toFloat() / st.dur else 0f
            // Progress bar width is pos / dur clamped to 0..1, and zero when there is no duration
            // yet.
            Box(Modifier.align(Alignment.BottomStart).fillMaxWidth(prog.coerceIn(0f,1f)).height(3.dp).background(Gold))
        }
    }
}

/**
 * Milliseconds to m:ss, e.g. 125000 gives "2:05".
 */
fun fmt(ms: Int): String = String.format(Locale.US, "%d:%02d", ms / 60000, (maxOf(0, ms) / 1000) % 60)

// طبقة المعاينة: المؤثر السينمائي في لحظة tick والنقش والإطار الزخرفي، تُرسم بربع مقاس التصدير ثم تُمدّ على الإطار
fun DrawScope.canvasBlock(co: Opts, st: StudioState, tick: MutableState<Long>) {
    // The tick is in milliseconds and the effect time in seconds.
    val t = tick.value / 1000.0
    // Nothing is drawn when there is no cinematic effect other than kenBurns, no pattern and no
    // frame.
    if ((co.cineEffect == "none" || co.cineEffect == "kenBurns") && !co.pattern && !st.frame) return
    val (w, h) = SIZES[st.sizeIdx]
    // Draws into a quarter-size bitmap (1080×1920 gives 270×480) with the canvas scaled by 0.25,
    // so Cine works in full output coordinates.
    val bmp = android.graphics.Bitmap.createBitmap(w / 4, h / 4, android.graphics.Bitmap.Config.ARGB_8888)
    val c = android.graphics.Canvas(bmp).apply { scale(0.25f, 0.25f) }
    Cine.effect(c, co, w.toDouble(), h.toDouble(), t)
    if (co.pattern) Cine.pattern(c, co.patternOp, w.toDouble(), h.toDouble())
    if (st.frame) Cine.frame(c, co.frameStyle, w.toDouble(), h.toDouble())
    // The small bitmap is stretched to the whole canvas.
    drawImage(bmp.asImageBitmap(), dstSize = IntSize(size.width.toInt(), size.height.toInt()))
}

// مؤثر دخول/خروج الآية على طبقة النص: الإزاحة الأفقية نسبة من العرض والرأسية بوحدات إطار 1080، والدوران بالراديان
fun GraphicsLayerScope.fxLayerBlock(fx: Fx, wDp: Float, density: Float) {
    // translateX is a fraction of the width; translateY is in 1080-based units, e.g. 54 at 300 dp
    // and density 2 gives 54 × 300 / 1080 × 2 = 30 px.
    alpha = fx.opacity
    translationX = fx.translateX * wDp * density; translationY = fx.translateY * wDp / 1080f * density
    // rotationZ comes in radians and the layer takes degrees.
    scaleX = fx.scaleX; scaleY = fx.scaleY; rotationZ = Math.toDegrees(fx.rotationZ.toDouble()).toFloat()
    // Blur is scaled like translateY and set only when positive.
    if (fx.blur > 0f) renderEffect = BlurEffect(fx.blur * wDp / 1080f * density, fx.blur * wDp / 1080f * density)
}

// Player card: position, volume, repeat and speed controls.
@Composable
fun Player(st: StudioState, mp: Pl) {
    // Player reads the same selection as Preview so its counter matches the highlighted ayah.
    val selected = st.selected
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) {
        Column(Modifier.padding(12.dp)) {
            Row {
                Text("\u200e${fmt(st.pos)} / ${fmt(st.dur)}", color = dim, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // current is zero-based, so the counter adds one; an empty selection still shows
                // "of 1".
                Text(
                    "الآية ${st.current + 1} من ${maxOf(1, selected.size)}",
                    color = gold,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The controls inside are laid out left-to-right regardless of the app's direction
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                PlayerControlsRow(st, mp)()
            }
            // Playback errors from playAt appear here.
            if (st.err.isNotEmpty()) {
                Text(st.err, color = red, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔊", fontSize = 16.sp)
                Slider(
                    value = st.volume,
                    onValueChange = PlayerVolumeChange(st, mp),
                    modifier = Modifier.weight(1f),
                )
                Text("${(st.volume * 100).toInt()}%", fontSize = 12.sp)
            }

            Text("التكرار", color = dim, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The keys match those playAt checks: "ayah" replays one ayah, "range" wraps to
                // the first, "none" stops.
                for ((key, label) in listOf("none" to "بدون", "ayah" to "الآية", "range" to "الاختيار")) {
                    FilterChip(
                        selected = st.repeat == key,
                        onClick = PlayerSetRepeat(st, key),
                        label = { PlayerLabelText(label)() },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Text("سرعة التلاوة", color = dim, fontSize = 12.sp)
            // Speed chips are selected by exact float match; each listed value is exact in binary,
            // so the comparison holds.
            for (row in listOf(listOf(0.5f, 0.75f, 1f), listOf(1.25f, 1.5f, 2f))) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (s in row) {
                        FilterChip(
                            selected = st.speed == s,
                            onClick = PlayerSpeedSetAction(st, s, mp),
                            label = { PlayerSpeedLabel(s)() },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}

// Round clickable control with a one-line label, and a dim caption.

@Composable
fun Ctl(t: String, main: Boolean, on: () -> Unit) {
    // The main control uses a gold fill with dark text; the others use a dark fill.
    Box(
        Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(if (main) Gold else Color(0xFF1B3A32))
            .clickable(onClick = on),
        contentAlignment = Alignment.Center
    ) { Text(t, color = if (main) Bg else Color(0xFFECEBDC), fontSize = 15.sp, maxLines = 1) }
}

@Composable
fun Lbl(t: String) {
    // Section label with top and bottom spacing.
    Text(t, color = Dim, fontSize = 14.sp, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
}

@Composable fun SurahTab(st: StudioState, mp: Pl) {
  // Controls whether the surah menu is open.
  var menu by remember { mutableStateOf(false) }
  Lbl("السورة")
  // Dropdown of all surahs: tap the button to open the menu, pick one to select it.
  Box(contentAlignment = Alignment.TopStart) {
    OutlinedButton(onClick = { menu = true }, modifier = Modifier.fillMaxWidth()) {
      Text("${st.surah}. ${st.info?.name ?: ""}")
    }
    // The menu height is capped at 360 dp so the full surah list scrolls.
    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.heightIn(max = 360.dp)) {
      // Picking a surah resets from and to to 1, the mode to "all" and current to 0, and clears
      // the ayahs and the segment map, because they belong to the previous surah.
      st.surahs.forEach { s ->
        DropdownMenuItem(
          text = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
              Text("${s.number}.", color = Color.Gray, fontSize = 12.sp)
              Text(s.name)
              Text("· ${s.count} آية", color = Color.Gray, fontSize = 12.sp)
            }
          },
          onClick = {
            menu = false
            st.surah = s.number
            st.from = 1; st.to = 1; st.range = "all"; st.current = 0; st.ayahs = emptyList(); st.segMap = null
          },
        )
      }
    }
  }
  Lbl("تحديد الآيات")
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    // Changing the mode returns to the first ayah and stops playback so audio matches the new
    // selection.
    listOf("all" to "السورة كاملة", "single" to "آية واحدة", "range" to "نطاق (من - إلى)").forEach { (k, l) ->
      FilterChip(selected = st.range == k, onClick = { st.range = k; st.current = 0; st.stop(mp) },
        label = { Text(l, Modifier.fillMaxWidth(), fontSize = 12.sp, textAlign = TextAlign.Center) }, modifier = Modifier.weight(1f))
    }
  }
  // Falls back to 1 while the surah info is missing, so the number fields accept only 1.
  val count = st.info?.count ?: 1
  if (st.range != "all") {
    Lbl(if (st.range == "single") "رقم الآية (من 1 إلى $count)" else "من آية (1 - $count)")
    // Raising the start pulls the end along: from 8 with to 5 sets to 8.
    NumField(st.from, count) { st.from = it; if (st.to < it) st.to = it; st.current = 0 }
    // The end is only clamped to 1..count here; a smaller end is later handled by toSite's
    // max(from, to).
    if (st.range == "range") { Lbl("إلى آية"); NumField(st.to, count) { st.to = it; st.current = 0 } }
  }
  Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = CardDefaults.cardColors(containerColor = Card)) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
      Text("عدد الآيات: $count"); Spacer(Modifier.weight(1f))
      // Any type other than "Meccan", including a missing one, shows the Medinan label.
      Text("النوع: ${if (st.info?.type == "Meccan") "مكية" else "مدنية"}")
    }
  }
}

// ───────────────────────────── Reusable parts ─────────────────────────────

/** Numeric-only field. Clamps to [1,max]. */
@Composable
fun NumField(v: Int, max: Int, set: (Int) -> Unit) {
    // Non-digits are dropped and the value clamped: "12a" gives 12, "0" gives 1, 999 with max 286
    // gives 286; an empty field or a number too large for Int gives null, so set is not called and
    // the old value stays.
    OutlinedTextField(
        value = v.toString(),
        onValueChange = { it.filter(Char::isDigit).toIntOrNull()?.let { n -> set(n.coerceIn(1, max)) } },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** Simple reciter list; the selected reciter is highlighted. */
@Composable
fun ReciterTab(st: StudioState, mp: Pl) {
    // Picking a reciter while playing restarts the current ayah with the new reciter's audio.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        RECITERS.forEach { r ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { st.reciter = r; if (st.playing) st.playAt(mp, st.current) },
                colors = CardDefaults.cardColors(containerColor = if (st.reciter == r) Color(0xFF1B3A32) else card),
                border = if (st.reciter == r) BorderStroke(1.dp, gold) else null,
            ) { Text(r.name, modifier = Modifier.padding(14.dp)) }
        }
    }
}


@Composable
fun BgTab(st: StudioState) {
    // Error text for locked items or failed unlocks.
    var upMsg by remember { mutableStateOf("") }
    // Path of the locked item currently offered for unlocking; null hides the offer.
    var locked by remember { mutableStateOf<String?>(null) }
    if (upMsg.isNotEmpty()) Text(upMsg, color = red, fontSize = 12.sp)
    // When the offer finishes, it closes and its message is shown.
    UnlockOffer(locked) { msg ->
        locked = null
        upMsg = msg
    }
    MyMediaSection(st)
    Lbl("خلفية افتراضية")
    // The default background clears both the image and the video.
    Card(Modifier.fillMaxWidth().clickable {
        st.bgUrl = null
        st.bgVid = null
    }, colors = CardDefaults.cardColors(containerColor = card), border = if (st.bgUrl == null && st.bgVid == null) BorderStroke(1.dp, gold) else null) { Text("افتراضي — تدرّج فاتح/غامق", modifier = Modifier.padding(10.dp)) }

    Lbl("فيديوهات الخلفية (تظهر في الفيديو المصدَّر، والمعاينة بصورة أولى)")
    // Spinner only while loading with an empty list; after loading an empty list shows a message.
    if (st.bgLoading && st.bgVidItems.isEmpty()) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("جارٍ التحميل…", color = Dim)
    } else if (st.bgVidItems.isEmpty()) Text("لا توجد فيديوهات خلفية متاحة.", color = Dim)
    // Each item is (title, video url, thumbnail url)
    st.bgVidItems.forEach { (title, u, th) ->
        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
            // Locked items show the lock message and the unlock offer instead of being selected.
            if (Plan.locked(u)) {
                upMsg = Plan.lockMsg(u)
                locked = u
            } else {
                // Selecting a video clears the image, since Preview prefers the video.
                st.bgVid = u
                st.bgUrl = null
                upMsg = ""
            }
        }, colors = CardDefaults.cardColors(containerColor = card), border = if (st.bgVid == u) BorderStroke(1.dp, gold) else null) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Video thumbnails use the given thumbnail URL or a frame from the video.
                Thumb(u, th, true, Modifier.width(54.dp).height(72.dp).clip(RoundedCornerShape(6.dp)))
                Spacer(Modifier.width(10.dp))
                Text((if (Plan.locked(u)) "🔒 " else "🎬 ") + title, Modifier.weight(1f), fontSize = 13.sp)
                if (st.bgVid == u) Text("✓", color = gold)
            }
        }
    }

    Lbl("صور الخلفيات من مكتبة آية ريلز")
    // The spinner shows only while loading; an empty list after loading shows the no-images text.
    if (st.bgImages.isEmpty()) if (st.bgLoading) Row(verticalAlignment = Alignment.CenterVertically) {
        CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
        Spacer(Modifier.width(8.dp))
        Text("جارٍ التحميل…", color = Dim)
    } else Text("لا توجد صور.", color = Dim)
    // Images are laid out three per row.
    st.bgImages.chunked(3).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
            row.forEach { u ->
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    if (Plan.locked(u)) Text("🔒", Modifier.align(Alignment.TopEnd).padding(4.dp).zIndex(1f), fontSize = 14.sp)
                    Thumb(u, null, false, Modifier.fillMaxWidth().aspectRatio(0.75f).clip(RoundedCornerShape(8.dp)).border(if (st.bgUrl == u) 2.dp else 0.dp, gold, RoundedCornerShape(8.dp)).clickable {
                        if (Plan.locked(u)) {
                            upMsg = Plan.lockMsg(u)
                            locked = u
                        } else {
                            st.bgUrl = u
                            st.bgVid = null
                            upMsg = ""
                        }
                    })
                }
            }
            // Spacers fill a short last row so its thumbnails keep one-third width: seven images
            // leave one image and two spacers.
            repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}


// وسائطي: صورة أو فيديو من الهاتف خلفيةً؛ يُنسخ إلى ملفات التطبيق ويُستعمل بمساره المطلق (ملف محلي عند DiskCache)
@Composable
fun MyMediaSection(st: StudioState) {
    val c = LocalContext.current
    var msg by remember { mutableStateOf("") }
    // Copies the picked file into filesDir/media named "v" or "i" plus the current time in ms; its
    // absolute path starts with "/", which load uses to drop it later if the file is gone.
    fun import(uri: Uri?, video: Boolean) {
        if (uri == null) return
        try {
            val f = File(File(c.filesDir, "media").apply { mkdirs() }, (if (video) "v" else "i") + System.currentTimeMillis())
            // A null stream makes !! throw, which the catch turns into the import error message.
            c.contentResolver.openInputStream(uri)!!.use { i -> f.outputStream().use { i.copyTo(it) } }
            // The picked kind becomes the background and clears the other kind.
            if (video) { st.bgVid = f.absolutePath; st.bgUrl = null } else { st.bgUrl = f.absolutePath; st.bgVid = null }
            msg = ""
        } catch (e: Exception) { msg = "تعذر استيراد الملف من هاتفك" }
    }
    // Separate launchers so each result knows whether it is an image or a video.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { import(it, false) }
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { import(it, true) }
    Lbl("خلفية من هاتفك")
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton({ pickImage.launch("image/*") }, Modifier.weight(1f), content = LooksLabels.imageLabel)
        OutlinedButton({ pickVideo.launch("video/*") }, Modifier.weight(1f), content = LooksLabels.videoLabel)
    }
    // The remove row appears only for local files (paths starting with "/"), checking the video
    // first.
    if ((st.bgVid ?: st.bgUrl)?.startsWith("/") == true) Row(verticalAlignment = Alignment.CenterVertically) {
        Text(if (st.bgVid != null) "✓ فيديو من هاتفك" else "✓ صورة من هاتفك", Modifier.weight(1f), color = gold, fontSize = 13.sp)
        TextButton({ st.bgUrl = null; st.bgVid = null }, content = LooksLabels.removeLabel)
    }
    if (msg.isNotEmpty()) Text(msg, color = red, fontSize = 12.sp)
}

/** Loads a tiny preview: image via the storage resize endpoint (or the given
 *  thumb URL), video via a single frame near t=1s. Cached in memory + on disk;
 *  concurrency limited. */
suspend fun loadThumb(ctx: Context, url: String, thumbUrl: String?, video: Boolean): ImageBitmap? {
    // The memory key matches the one Thumb builds, so a hit here is also what Thumb shows
    // immediately.
    val key = (thumbUrl ?: url) + if (video) "#v" else ""
    thumbMem[key]?.let { return it }
    val out = withContext(Dispatchers.IO) {
        // The semaphore allows at most four loads at once; later callers wait for a permit.
        thumbSem.withPermit {
            // The disk file is named from the key's hash in hex under the cache directory.
            val f = File(ctx.cacheDir, "th_" + Integer.toHexString(key.hashCode()) + ".jpg")
            fun decodeFile(): ImageBitmap? = try {
                // Files of 100 bytes or less count as missing, so a truncated write is fetched
                // again.
                if (f.exists() && f.length() > 100) BitmapFactory.decodeFile(f.absolutePath)?.asImageBitmap() else null
            } catch (e: Exception) { null }
            decodeFile()?.let { return@withPermit it }
            try {
                // A video without a thumbnail URL is read directly: the sync frame nearest 1 s,
                // else frame 0, scaled to 270 px wide, e.g. 1920×1080 gives 270×151, saved as JPEG
                // quality 70.
                if (video && thumbUrl == null) {
                    val mmr = MediaMetadataRetriever()
                    try {
                        mmr.setDataSource(url, HashMap())
                        val bmp = mmr.getFrameAtTime(1_000_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
                            ?: mmr.getFrameAtTime(0)
                        bmp?.let {
                            val w = 270; val h = (it.height * w.toFloat() / it.width).toInt().coerceAtLeast(1)
                            val s = android.graphics.Bitmap.createScaledBitmap(it, w, h, true)
                            f.outputStream().use { o -> s.compress(android.graphics.Bitmap.CompressFormat.JPEG, 70, o) }
                        }
                    } finally { mmr.release() }
                } else {
                    // Candidates: only the thumbnail URL when given; for a storage public-object
                    // URL, the render endpoint at width 360 quality 60 first and the original
                    // second; otherwise just the original.
                    val urls = if (thumbUrl != null) listOf(thumbUrl)
                        else if (url.contains("/storage/v1/object/public/"))
                            listOf(url.replace("/storage/v1/object/public/", "/storage/v1/render/image/public/") +
                                (if (url.contains("?")) "&" else "?") + "width=360&quality=60", url)
                        else listOf(url)
                    var bytes: ByteArray? = null
                    // Candidates are tried in order, and the first successful response body is
                    // used.
                    for (u in urls) {
                        try {
                            (Api.http.newCall(Request.Builder().url(u).build()).execute())
                                .use { r -> if (r.isSuccessful) bytes = r.body.bytes() }
                        } catch (e: Exception) { continue }
                        if (bytes != null) break
                    }
                    bytes?.let { data ->
                        var sample = 1
                        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                        BitmapFactory.decodeByteArray(data, 0, data.size, opt)
                        // Doubles the sample while the halved width stays at least 400: 3000 px
                        // wide gives 2, then 4, and stops since 3000 / 8 = 375, decoding at 750
                        // px.
                        while (opt.outWidth / (sample * 2) >= 400) sample *= 2
                        val real = BitmapFactory.decodeByteArray(data, 0, data.size,
                            BitmapFactory.Options().apply { inSampleSize = sample })
                        // The scaled image is recompressed to JPEG quality 75 on disk.
                        real?.let { b -> f.outputStream().use { o -> b.compress(android.graphics.Bitmap.CompressFormat.JPEG, 75, o) } }
                    }
                }
            } catch (e: Exception) { }
            // The result is always read back from the disk file, so without a written file nothing
            // is returned.
            decodeFile()
        }
    }
    // Only successful decodes are cached in memory, so a failure is retried on the next call.
    out?.let { thumbMem[key] = it }
    return out
}


// Shows a cached or lazily loaded thumbnail; a spinner while loading, an icon if loading failed.
@Composable
fun Thumb(url: String, thumbUrl: String?, video: Boolean, modifier: Modifier) {
    val ctx = LocalContext.current
    // Starts from the memory cache using loadThumb's key, so cached images show without a spinner.
    val img = remember(url) {
        mutableStateOf<ImageBitmap?>(thumbMem[(thumbUrl ?: url) + if (video) "#v" else ""])
    }
    val failed = remember(url) { mutableStateOf(false) }
    // Skips loading when the cache already had the image; a null result switches to the failure
    // icon.
    LaunchedEffect(url) {
        if (img.value != null) return@LaunchedEffect
        img.value = loadThumb(ctx, url, thumbUrl, video)
        if (img.value == null) failed.value = true
    }
    Box(modifier = modifier.background(Card),
        contentAlignment = Alignment.Center) {
        val gotImg = img.value
        if (gotImg != null) Image(bitmap = gotImg, contentDescription = null,
            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        else if (failed.value) Text(if (video) "🎬" else "⚠", color = Dim, fontSize = 18.sp)
        else CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Gold, strokeWidth = 2.dp)
    }
}


@Composable
fun FontTab(st: StudioState) {
    // Server fonts with a non-blank path.
    var fontList by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var offer by remember { mutableStateOf<String?>(null) }
    // الخطوط العامّة + خطوط المستخدم.
    val fontsTok = Api.token
    // Refetched when the token changes, so signing in reveals the user's own fonts.
    LaunchedEffect(fontsTok) {
        try {
            val uidE = Api.uid
            // Signed-in users see public fonts plus their own; others see public ones only.
            val scope = if (uidE != null) "&or=(is_public.eq.true,user_id.eq.$uidE)" else "&is_public=eq.true"
            val arr = Api.get("assets?select=id,path,title,required_feature&kind=eq.font$scope&order=created_at.desc&limit=60")
            val all = (0 until arr.length()).map { arr.getJSONObject(it) }
            fontList = all.filter { it.optString("path").isNotBlank() }
            for (f in fontList) {
                val p = f.getString("path")
                Plan.assetId[p] = f.optString("id")
                // Records asset ids and required features in Plan, skipping blank and the text
                // "null".
                f.optString("required_feature").takeIf { it.isNotBlank() && it != "null" }?.let { Plan.req[p] = it }
            }
            // Runs after the maps are filled, so lock checks see the new fonts.
            Plan.refresh()
        } catch (e: Exception) {}
    }
    Lbl("الخط")
    if (message.isNotEmpty()) Text(message, color = red, fontSize = 12.sp)
    UnlockOffer(offer) { offer = null; message = it }

    // خطوط الموقع تأتي فوق القائمة المدمجة.
    if (fontList.isNotEmpty()) {
        Lbl("خطوط الموقع (تُحمَّل عند الاختيار)")
        for (f in fontList) {
            val p = f.getString("path")
            val ttl = f.optString("title").ifBlank { "خط الموقع" }
            val locked = Plan.locked(p)
            Card(
                Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
                    // A locked font reuses the background lock message with the noun swapped and
                    // opens the unlock offer.
                    if (locked) { message = Plan.lockMsg(p).replace("الخلفية", "الخط"); offer = p }
                    else { st.siteFont = p; st.siteFontTitle = ttl; message = "" }
                },
                colors = CardDefaults.cardColors(containerColor = card),
                border = if (st.siteFont == p) BorderStroke(1.dp, gold) else null,
            ) { Row(Modifier.padding(12.dp)) {
                Text((if (locked) "🔒 " else "") + ttl, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // "…" until the selected site font's typeface has loaded, then a check mark.
                if (st.siteFont == p) Text(if (st.siteFontTf == null) "…" else "✓", color = gold)
            } }
        }
        Lbl("الخطوط المدمجة في التطبيق")
    }
    FONT_NAMES.forEachIndexed { i, name ->
        Card(
            // اختيار من المدمجة يُلغي خط الموقع.
            Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { st.fontIdx = i; st.siteFont = null; st.siteFontTitle = null },
            colors = CardDefaults.cardColors(containerColor = card),
            border = if (st.fontIdx == i && st.siteFont == null) BorderStroke(1.dp, gold) else null,
        ) { Row(Modifier.padding(12.dp)) {
            Text(name, color = dim, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Each built-in font renders a sample so the user sees it before choosing.
            val fam = FontFamily(Font(FONT_RES[i]))
            Text("بِسْمِ ٱللَّهِ", fontSize = 20.sp, fontFamily = fam)
        } }
    }
    // Two decimals with Locale.US so the decimal separator stays a dot.
    Lbl("حجم الخط (${"%.2f".format(Locale.US, st.fontScale)}x)")
    // Font scale is limited to 0.5..1.6 here, though loaded projects may hold other values.
    Slider(value = st.fontScale, onValueChange = { st.fontScale = it }, valueRange = 0.5f..1.6f)
    Lbl("تباعد الأسطر (${"%.2f".format(Locale.US, st.lineSpacing)}x)")
    Slider(value = st.lineSpacing, onValueChange = { st.lineSpacing = it }, valueRange = 0.7f..1.6f)
    Lbl("لون النص")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Fixed palette; the selected swatch gets a thicker gold border by equality with
        // textColor.
        listOf(0xFFECEBDC, 0xFFFFFFFF, 0xFFF4ECD0, 0xFFD4A93C, 0xFF9FE3B8, 0xFF8EC9FF).forEach { c ->
            Box(Modifier.size(36.dp).clip(CircleShape).background(Color(c))
                .border(if (st.textColor == Color(c)) 3.dp else 1.dp, if (st.textColor == Color(c)) gold else Line, CircleShape)
                .clickable { st.textColor = Color(c) })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("خط عريض"); Spacer(Modifier.weight(1f)); Switch(st.bold, { st.bold = it })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("ظل للنص"); Spacer(Modifier.weight(1f)); Switch(st.shadow, { st.shadow = it })
    }
}

val AppScopeIO = CoroutineScope(Dispatchers.IO + SupervisorJob())

/** Built-in templates: id, name and the settings pairs each one applies. */
val SETTINGS_TEMPLATES: List<Triple<String, String, List<Any>>> = listOf(
    Triple("1", "Cinematic Highlight", listOf(
        "selTs" to 0xff37b2e0.toInt(),
        "textColorHex" to "#ecebdc",
        "fontIdx" to 0,
        "cineFx" to "vignette", "cineInt" to 1.2f, "cineSpd" to 1.0f, "cineGlow" to true,
        "geoPattern" to false, "geoOp" to 0.25f,
        "entry" to "fade", "exitFx" to "none", "showBasmala" to false, "vOff" to 0f,
        "hookOn" to true, "hookDur" to 3f,
        "hookFontIdx" to 0, "hookSize" to 62f, "hookColorHex" to "#fbfaf3",
        "hookBgOn" to true, "hookBgColorHex" to "#8fa99275",
        "hookAnim" to "glow", "hookPos" to "top",
    )),
    Triple("2", "Elegant Cream", listOf(
        "textColorHex" to "#ecebdc",
        "fontIdx" to 3,
        "cineFx" to "none", "geoPattern" to false,
        "entry" to "scaleUp", "exitFx" to "fade",
        "selTs" to 0xff4ade80.toInt(),
        "frame" to true, "frameStyle" to "classic",
    )),
    Triple("3", "Polaroid Memory", listOf(
        "textColorHex" to "#14221b",
        "fontIdx" to 1,
        "cineFx" to "warmGlow",
        "entry" to "fade", "exitFx" to "fade",
        "selTs" to 0xff2d5e90.toInt(),
        "frame" to true, "frameStyle" to "ornate", "frameColorHex" to "#c9b25d",
    )),
    Triple("4", "Minimal Dark", listOf(
        "textColorHex" to "#ecebdc",
        "fontIdx" to 0,
        "cineFx" to "none",
        "entry" to "typewriter", "exitFx" to "blurOut",
        "selTs" to 0xffc9b25d.toInt(),
        "frame" to false,
    )),
    Triple("5", "iOS Moments", listOf(
        "textColorHex" to "#fbfaf3",
        "fontIdx" to 3,
        "cineFx" to "softGlow", "cineInt" to 0.9f, "cineSpd" to 0.9f, "cineGlow" to true,
        "geoPattern" to false,
        "entry" to "scaleUp", "exitFx" to "fade",
        "showBasmala" to false,
        "hlStyle" to "glow",
        "hookOn" to true, "hookAnim" to "premiumGlow", "hookPos" to "top",
        "selTs" to 0xff4ade80.toInt(), "frame" to false,
    )),
    Triple("6", "iOS Glow Reveal", listOf(
        "textColorHex" to "#d7ecff",
        "fontIdx" to 3,
        "cineFx" to "softGlow", "cineInt" to 1.1f, "cineSpd" to 1.0f, "cineGlow" to true,
        "geoPattern" to false,
        "entry" to "scaleUp", "exitFx" to "none",
        "showBasmala" to false,
        "hlStyle" to "glow",
        "hookOn" to true, "hookAnim" to "premiumGlow", "hookPos" to "center",
        "selTs" to 0xff4ade80.toInt(), "frame" to false,
    )),
)

// ─── قوالب جاهزة ───────────────────────────────────────────────────
private val READY_TEMPLATES: List<Triple<String, String, List<Any>>> = listOf(
    // 🌿 تدبر هادئ
    Triple("🌿 تدبر هادئ", "calm", listOf(0, 0xFFF4ECD0L, 1.06f, 1.15f, true, true)),
    // ✨ سينمائي ذهبي
    Triple("✨ سينمائي ذهبي", "cin", listOf(0, 0xFFFFF5DBL, 1.0f, 1.08f, true, true)),
    // 📖 مصحف متصل
    Triple("📖 مصحف متصل", "mushaf", listOf(0, 0xFFECEBDCL, 0.90f, 1.0f, true, false)),
    // 🌅 فجر هادئ
    Triple("🌅 فجر هادئ", "dawn", listOf(0, 0xFFFFF8E8L, 1.04f, 1.12f, true, true))
)

// Values: font index, ARGB text colour, font scale, line spacing, frame, shadow, then extras.
val TEMPLATES = listOf(
    Triple("🕌 مسجد",          "الجامع الأزهر",   listOf(0,0xFFD4AF37L,1.00f,1.6f,true,true,"AUTHUBIC.webp","مسجد عريق","— متن التطبيق")),
    Triple("🕋 الحرمين الشريفين","المسجد الحرام",   listOf(2,0xFFFFD700L,1.17f,1.6f,true,true,"AUTHUBIC.webp","مكة المكرمة","— إمام الحرمين")),
    Triple("🕋 الحرمين الشريفين","المسجد النبوي",   listOf(2,0xFFFFD700L,1.17f,1.6f,true,true,"AUTHUBIC.webp","المدينة المنورة","— إمام الحرمين")),
    Triple("💎 أنيق",           "Quran Reels",     listOf(8,0xFF000000L,1.17f,1.6f,true,true,"AUTHUBIC.webp","Quran Reels","— by reels.example")),
    Triple("🌙 ذهبي",           "نور القرآن",      listOf(0,0xFFD4AF37L,1.33f,1.7f,true,true,"AUTHUBIC.webp","نور القرآن","— منصة قرآنية")),
    Triple("🌸 ناعم",           "تأمّل",           listOf(1,0xFFEEDDFFL,1.00f,1.6f,true,true,"AUTHUBIC.webp","يوم روحاني","— {reciter}")),
    Triple("🔥 جريء",           "تدبّر الذكر",     listOf(0,0xFFFF6B6BL,1.33f,1.6f,true,true,"AUTHUBIC.webp","تأمّل","— {reciter}")),
    Triple("🌍 عالمي",          "Surah Recitation",listOf(9,0xFFFFD700L,1.17f,1.6f,true,true,"AUTHUBIC.webp","Modern","— متن التطبيق")),
    Triple("🌿 طبيعي",          "فيض الهداية",     listOf(5,0xFF7CB342L,1.17f,1.6f,true,true,"AUTHUBIC.webp","فيض الهداية","— متن التطبيق")),
    Triple("🕊️ هادئ",           "سكينة قرآنية",    listOf(3,0xFFF5F5DCL,1.17f,1.6f,true,true,"AUTHUBIC.webp","سكينة قرآنية","— متن التطبيق")),
    Triple("👑 ملكي",           "إرث إسلامي",      listOf(6,0xFFFFD700L,1.33f,1.7f,true,true,"AUTHUBIC.webp","إرث إسلامي","— متن التطبيق")),
)

@Composable
fun TemplateTab(st: StudioState) {
    var templates by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var msg by remember { mutableStateOf("") }
    // Refetched when the token changes, so the list follows the signed-in user.
    LaunchedEffect(Api.token) {
        try {
            // A non-array response fails to parse and falls into the catch. The list holds at most
            // 300 rows, newest first.
            val arr = Api.get("templates?select=name,settings,is_public&order=created_at.desc&limit=300")
            templates = (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Exception) { msg = "تعذر تحميل قوالب الموقع" }
    }
    if (templates.isNotEmpty()) {
        Lbl("قوالب الموقع (تُطبَّق كاملة: الخط واللون والإطار والمؤثرات…)")
        templates.forEach { t ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                    // Applies settings through loadSite, which prefers a "_native" snapshot when
                    // present; templates without settings do nothing.
                    t.optJSONObject("settings")?.let { st.loadSite(it); msg = "تم تطبيق القالب: ${t.optString("name")}" }
                },
                colors = CardDefaults.cardColors(containerColor = card)
            ) { Text("${if (t.optBoolean("is_public")) "🌐 " else "👤 "}${t.optString("name")}", Modifier.padding(16.dp), fontSize = 16.sp) }
        }
    }
    if (msg.isNotEmpty()) Text(msg, color = gold, fontSize = 12.sp)
    LooksSection(st)
    Lbl("اختر قالبًا جاهزًا، ثم عدّل عليه كما تريد")
    // Built-in templates change only font, colour, scale, spacing, frame and shadow, using the
    // first six values; the Long colour becomes a signed ARGB Int.
    TEMPLATES.forEach { (name, _, cfg) ->
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
            st.fontIdx = cfg[0] as Int; st.textColor = Color((cfg[1] as Long).toInt())
            st.fontScale = cfg[2] as Float; st.lineSpacing = cfg[3] as Float
            st.frame = cfg[4] as Boolean; st.shadow = cfg[5] as Boolean
        }, colors = CardDefaults.cardColors(containerColor = card)) {
            Text(name, Modifier.padding(16.dp), fontSize = 16.sp)
        }
    }
}


// ستايلاتي: مظهر الاستوديو الحالي محفوظًا باسم على الهاتف، يُطبَّق على الآيات المختارة دون تغييرها
@Composable
fun LooksSection(st: StudioState) {
    val c = LocalContext.current
    // Saved looks are read once and then kept in sync by store.
    var all by remember { mutableStateOf(looks(c)) }
    var name by remember { mutableStateOf("") }
    // Persists to preferences and refreshes the list shown.
    fun store(arr: JSONArray) { c.getSharedPreferences("s", 0).edit().putString("looks", arr.toString()).apply(); all = arr }
    Lbl("ستايلاتي")
    OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = LooksLabels.styleNameLabel, singleLine = true)
    // Appends to a fresh copy from preferences; a blank name becomes a numbered label from the
    // count plus one, e.g. two saved looks give number 3.
    Button({ store(looks(c).put(st.toJson(name.ifBlank { "ستايل ${all.length() + 1}" }))); name = "" },
        Modifier.fillMaxWidth().padding(top = 6.dp).height(44.dp), content = LooksLabels.saveStyleLabel)
    for (i in 0 until all.length()) {
        val o = all.getJSONObject(i)
        Card(Modifier.fillMaxWidth().padding(vertical = 3.dp), colors = CardDefaults.cardColors(containerColor = card)) {
            Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each look shows its name with apply and delete actions.
                Text(o.optString("name"), Modifier.weight(1f))
                // The look replaces everything but the surah, the ayahs and the reciter.
                TextButton({ st.load(JSONObject(o.toString()).put("surah", st.surah).put("range", st.range)
                    .put("from", st.from).put("to", st.to).put("reciter", st.reciter.id)) }, content = LooksLabels.applyLabel)
                // Deletes by index from a fresh copy, so the index must still match the stored
                // array.
                TextButton({ store(looks(c).apply { remove(i) }) }, content = LooksLabels.deleteLabel)
            }
        }
    }
}

/**
 * Looks share preferences file "s" with projects, under "looks"; unreadable JSON gives an empty
 * list.
 */
fun looks(c: Context): JSONArray =
    try { JSONArray(c.getSharedPreferences("s", 0).getString("looks", "[]")) } catch (_: Exception) { JSONArray() }

@Composable
fun ProjectsTab(st: StudioState) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    var all by remember { mutableStateOf(projects(c)) }
    var title by remember { mutableStateOf("") }
    var cloud by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Cloud features need both a token and a user id.
    val logged = Api.token != null && Api.uid != null

    // Loads account projects into cloud, or an error into msg.
    suspend fun refresh() = projectsTabRefresh(logged, { cloud = it }, { msg = it })

    // Persists the phone's project list and shows it.
    fun store(arr: JSONArray) {
        c.getSharedPreferences("s", 0).edit().putString("projects", arr.toString()).apply()
        all = arr
    }

    // Reruns when the login state flips, loading account projects after sign-in.
    LaunchedEffect(logged) { refresh() }

    Lbl(if (logged) "احفظ الإعدادات الحالية كمشروع في حسابك (يظهر أيضًا في الموقع)" else "احفظ الإعدادات الحالية كمشروع (على هذا الهاتف). سجّل الدخول من حسابي لحفظها في حسابك")
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("اسم المشروع") }, singleLine = true)
    // Signed in, the save runs in a coroutine with the button disabled until done; otherwise the
    // project is appended locally, a blank title becoming a numbered name, e.g. two saved projects
    // give number 3.
    Button(onClick = {
            if (logged) {
                busy = true; msg = ""
                scope.launch { projectsTabSaveCloud(title, st, { msg = it }, logged, { cloud = it }, { busy = it }) }
            } else {
                val arr = projects(c); arr.put(st.toJson(title.ifBlank { "مشروع ${arr.length() + 1}" })); store(arr); title = ""
            }
        }, Modifier.fillMaxWidth().padding(top = 8.dp).height(46.dp), enabled = !busy) {
        Text(if (logged) "حفظ في حسابي" else "حفظ على الهاتف")
    }
    if (msg.isNotEmpty()) Text(msg, Modifier.padding(top = 4.dp), color = Dim, fontSize = 13.sp)

    if (logged) {
        Lbl("مشاريع حسابي (${cloud.size})")
        if (cloud.isEmpty()) Text("لا توجد مشاريع في حسابك بعد", color = Dim)
        cloud.forEach { p ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(p.optString("title"), Modifier.weight(1f))
                    // Loads the account project's site-form settings into the studio.
                    TextButton({ projectsTabEdit(p, st, { msg = it }) }) { Text("تحميل") }
                    TextButton({ projectsTabRemove(scope, p, logged, { cloud = it }, { msg = it }) }) { Text("حذف", color = Color(0xFFF87171)) }
                }
            }
        }
    }

    Lbl("مشاريع على هذا الهاتف (${all.length()})")
    if (all.length() == 0) Text("لا توجد مشاريع محفوظة بعد", color = Dim)
    for (i in 0 until all.length()) {
        val p = all.getJSONObject(i)
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = card)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(p.optString("name"), Modifier.weight(1f))
                // Local projects are in toJson form and load directly.
                TextButton({ projectsTabOpen(st, p) }) { Text("تحميل") }
                // Deletes by list position from a fresh copy in preferences.
                TextButton({ projectsTabDeleteAt(i, { all = it }, c) }) { Text("حذف", color = Color(0xFFF87171)) }
            }
        }
    }
}

// يفتح إعدادات محفوظة؛ مدى الآيات يُؤجَّل إلى ما بعد تحميل آيات السورة (الذي يبدأ من الآية 1) كما في التراجع
fun StudioState.openProject(always: Boolean = false, load: StudioState.() -> Unit) {
    // Surah before loading, to detect a surah change.
    val before = surah
    load()
    // Worked: surah 2 with a project for surah 5 range 3..7 sets pending 3..7, applied after the
    // ayahs arrive; same surah without always leaves load's from and to as they are; "all" never
    // needs a pending range.
    if ((always || surah != before) && range != "all") { pendFrom = from; pendTo = to }
}

// مشاريع الحساب: تحميل القائمة (الأحدث أولًا) عند تسجيل الدخول
suspend fun projectsTabRefresh(logged: Boolean, setCloud: (List<JSONObject>) -> Unit, setMsg: (String) -> Unit) {
    // Local states act as output parameters for refreshProjects.
    val rows = mutableStateOf<List<JSONObject>>(emptyList()); val err = mutableStateOf("")
    refreshProjects(logged, rows, err)
    // On error the list is untouched and only the message changes; signed out, neither changes.
    if (err.value.isNotEmpty()) setMsg(err.value) else if (logged) setCloud(rows.value)
}

// حفظ الإعدادات الحالية مشروعًا في الحساب (جدول projects بصيغة الموقع) ثم تحديث القائمة
suspend fun projectsTabSaveCloud(title: String, st: StudioState, setMsg: (String) -> Unit, logged: Boolean,
                                 setCloud: (List<JSONObject>) -> Unit, setBusy: (Boolean) -> Unit) {
    // Saved in site form, which also embeds the native snapshot under "_native"; a blank title
    // becomes a default name.
    try {
        Api.insert("projects", JSONObject().put("title", title.trim().ifBlank { "مشروع" }).put("settings", st.toSite()))
        setMsg("تم حفظ المشروع في حسابك")
        projectsTabRefresh(logged, setCloud, setMsg)
    } catch (e: Exception) { setMsg("تعذر حفظ المشروع: ${e.message}") }
    // Busy is cleared after both outcomes.
    setBusy(false)
}

// فتح مشروع من الحساب في الاستوديو
fun projectsTabEdit(p: JSONObject, st: StudioState, setMsg: (String) -> Unit) {
    // A project without a settings object only shows a message.
    val site = p.optJSONObject("settings") ?: run { setMsg("هذا المشروع بلا إعدادات"); return }
    // Site-form settings go through openProject so a surah change defers the range.
    st.openProject { loadSite(site) }
    setMsg("تم تحميل المشروع: ${p.optString("title")}")
}

// حذف مشروع من الحساب ثم تحديث القائمة
fun projectsTabRemove(scope: CoroutineScope, p: JSONObject, logged: Boolean, setCloud: (List<JSONObject>) -> Unit, setMsg: (String) -> Unit) {
    scope.launch {
        try {
            // Deletes by the project's id; on success the list is reloaded.
            Api.delete("projects", "id=eq.${p.optString("id")}")
            setMsg("تم حذف المشروع")
            projectsTabRefresh(logged, setCloud, setMsg)
        } catch (e: Exception) { setMsg("تعذر حذف المشروع: ${e.message}") }
    }
}

// فتح مشروع محفوظ على الهاتف (صيغة toJson)
fun projectsTabOpen(st: StudioState, p: JSONObject) = st.openProject { load(p) }

// حذف مشروع الهاتف رقم i
fun projectsTabDeleteAt(i: Int, setAll: (JSONArray) -> Unit, c: Context) {
    // Deletes from a fresh copy of preferences, then writes it back and shows it.
    val arr = projects(c); arr.remove(i)
    val local = mutableStateOf(arr); storeProjects(c, local, arr); setAll(local.value)
}

suspend fun refreshProjects(force: Boolean, projects: MutableState<List<JSONObject>>, error: MutableState<String>) {
    // Nothing loads when force is false, and the lists stay as they are.
    if (!force) return
    try {
        // Api.retry wraps the request; rows come with the most recently updated first.
        val rows: JSONArray = Api.retry { Api.get("projects?select=*&order=updated_at.desc") }
        projects.value = (0 until rows.length()).map { rows.getJSONObject(it) }
    } catch (e: Exception) { error.value = "تعذر تحميل مشاريع الحساب: ${e.message}" }
}

fun storeProjects(context: Context, local: MutableState<JSONArray>, rows: JSONArray) {
    // Overwrites the whole local project list, then updates the state shown.
    context.getSharedPreferences("s", 0).edit().putString("projects", rows.toString()).apply()
    local.value = rows
}

@Composable
fun MvText(s: String, on: Boolean, st: StudioState, fam: FontFamily, mw: Float) {
    // Text is 5% of the preview width times fontScale with line height 8.5%; the current ayah uses
    // the text colour, others a fixed grey, capped at four lines with an ellipsis.
    Text(s, color = if (on) st.textColor else Color(0xFFC4C2B2), fontSize = (.050f * mw * st.fontScale).sp,
        fontFamily = fam,
        textAlign = TextAlign.Center, lineHeight = (.085f * mw * st.fontScale).sp,
        overflow = TextOverflow.Ellipsis, maxLines = 4)
}


/** تشغيل دالّة على IO مُؤطَّرة بمهلة — تُلغى عند انتهاء المهلة ويُعاد null. */
suspend fun <T> boundedIO(ms: Long, f: () -> T): T? = coroutineScope {
    // f runs on IO in a child; null comes back both on timeout and when f itself returns null, and
    // an exception from f surfaces through await.
    val d = async(Dispatchers.IO) { f() }
    val r = withTimeoutOrNull(ms) { d.await() }
    // The child is cancelled after a timeout; a blocking f is not interrupted by cancellation.
    if (r == null) d.cancel()
    r
}

/** تشغيل دالّة SUSPEND مُؤطَّرة بمهلة — تُلغى عند انتهاء المهلة ويُعاد null. */
suspend fun <T> boundedSusp(ms: Long, f: suspend () -> T): T? = coroutineScope {
    // Same as boundedIO for a suspending f, which can react to cancellation at its suspension
    // points.
    val d = async(Dispatchers.IO) { f() }
    val r = withTimeoutOrNull(ms) { d.await() }
    if (r == null) d.cancel()
    r
}

/**
 * خلفية فيديو صامتة مكرّرة عبر TextureView تملأ المساحة (مقصوصة لتغطيتها)،
 * مع رسالة عند تعذّر التشغيل.
 */
@Composable
fun VideoBg(url: String, modifier: Modifier) {
    // The error flag is reset when the URL changes.
    val error = remember(url) { mutableStateOf(false) }
    Box(modifier) {
        // The TextureView is created once; its surface listener receives the URL and the error
        // state.
        AndroidView(modifier = Modifier.fillMaxSize(), factory = { c: Context ->
            TextureView(c).apply { surfaceTextureListener = VideoBgSurfaceListener(Ref.ObjectRef(), url, this, error) }
        })
        // Shown over the video area when playback fails.
        if (error.value) Text("تعذر تشغيل فيديو الخلفية في المعاينة",
            fontSize = 11.sp, color = Dim, modifier = Modifier.align(Alignment.Center).padding(8.dp))
    }
}

object VideoBgCrop {
    // يكبّر الإطار حول المركز ليغطي العرض بنسبة الفيديو دون تشويه.
    fun crop(view: TextureView, vw: Int, vh: Int) {
        // Skips the transform until the view is laid out and the video size is known.
        if (vw <= 0 || vh <= 0 || view.width == 0 || view.height == 0) return
        val videoA = vw.toFloat() / vh
        val viewA = view.width.toFloat() / view.height
        val m = Matrix()
        // Scales only the dimension needed to cover: a 1920×1080 video (1.78) in a 540×960 view
        // (0.5625) gives scaleX ≈ 3.16 and scaleY 1, around the view centre, since the view first
        // stretches the video to its own size.
        m.setScale(
            if (videoA > viewA) videoA / viewA else 1f,
            if (viewA > videoA) viewA / videoA else 1f,
            view.width / 2f, view.height / 2f
        )
        view.setTransform(m)
    }
}

/**
 * Lets the surface listener report playback failure to VideoBg.
 */
fun setVideoBgError(state: MutableState<Boolean>, value: Boolean) { state.value = value }
