package co.dalreren.native_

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

// ─── Theme ──────────────────────────────────────────────────────────
val Line = Color(0xFF1E3A30)
val Dim = Color(0xFF9AB8A8)

// ─── App scope ──────────────────────────────────────────────────────
val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)


// ─── Thumbnails الخلفيات: حتى 4 تحميلات بآن واحد ───────────────────
private val thumbSem = Semaphore(4)
private val thumbMem = HashMap<String, ImageBitmap>()


// ─── تحميل إعدادات مشروع من JSON ───────────────────────────────────
fun StudioState.load(o: JSONObject) {
    // Every field is overwritten. A missing key falls back to the default given here, not to the
    // current value.
    surah = o.optInt("surah", 1)
    range = o.optString("range", "single")
    from = o.optInt("from", 1)
    to = o.optInt("to", 1)
    // An unknown or absent reciter id keeps the reciter already set instead of failing.
    reciter = RECITERS.firstOrNull { it.id == o.optString("reciter") } ?: reciter
    // A blank value maps back to null, matching toJson, which writes a null font as an empty
    // string.
    siteFont = o.optString("sfont").ifBlank { null }
    siteFontTitle = o.optString("sfontT").ifBlank { null }
    // This is always cleared on load and is never written by toJson.
    siteFontTf = null
    fontIdx = o.optInt("font", 0); fontScale = o.optDouble("fs", 1.0).toFloat()
    bold = o.optBoolean("bold"); lineSpacing = o.optDouble("ls", 1.0).toFloat()
    // tc holds the ARGB int from toArgb(), so 0xFFECEBDC round-trips as a negative Int.
    textColor = Color(o.optInt("tc", 0xFFECEBDC.toInt()))
    shadow = o.optBoolean("shadow", true)
    // A value not starting with "/" is kept without any file check; only absolute local paths must
    // still exist on disk.
    bgUrl = o.optString("bg").ifBlank { null }?.takeIf { !it.startsWith("/") || File(it).exists() } // مسار محلي محذوف → يُهمَل
    // The background video follows the same rule as bgUrl: a missing absolute path becomes null.
    bgVid = o.optString("bgVid").ifBlank { null }?.takeIf { !it.startsWith("/") || File(it).exists() }
    sizeIdx = o.optInt("size", 0); frame = o.optBoolean("frame")
    showBasmala = o.optBoolean("basmala")
    hookOn = o.optBoolean("hook"); hookIdx = o.optInt("hookIdx", 0)
    entry = o.optString("entry", "none"); exitFx = o.optString("exit", "none")
    // The playback position is not saved; every load starts at 0.
    current = 0
    hlStyle = o.optString("hl", "glow"); hlColor = o.optInt("hlc", 0xFFD4A93C.toInt())
    outW = o.optDouble("outW", 0.0).toFloat(); outColor = o.optInt("outC", 0xFF071210.toInt())
    vOff = o.optDouble("vOff", 0.0).toFloat()
    hookText = o.optString("hookText", "")
    hookDur = o.optDouble("hookDur", 3.0).toFloat()
    hookTiming = o.optString("hookTiming", "during")
    // A saved index outside FONT_RES is clamped to the nearest valid entry. coerceIn throws if
    // FONT_RES is empty.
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
    // Keys must match those read in load. "name" is written but load does not read it.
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

var pendingSettings: JSONObject? = null
var studioState: StudioState? = null

/**
 * put rejects a NaN or infinite double, so a non-finite lineSpacing, fontScale, outW or cinematic
 * value makes this throw.
 */
@Throws(JSONException::class)
fun StudioState.toSite(): JSONObject {
    val (w, h) = SIZES[sizeIdx]
    val singleMode = range == "single"
    val from = this.from
    // ayahEnd never falls below ayahStart. "single" repeats from, "all" uses the ayah count (or to
    // when info is absent) with a floor of 1, and a range takes the larger bound, so from=5, to=3
    // gives 5.
    val to = if (range == "single") this.from
             else if (range == "all") maxOf(1, info?.count ?: this.to)
             else maxOf(this.from, this.to)
    // ayahStart is forced to 1 for "all". Volume 0.75 becomes 75, with the fraction truncated. A
    // highlight style of "none" is written as "glow".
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
    // hookText is written only when the hook is enabled, and loadSite reads a missing key as an
    // empty hook text.
    if (hookOn) obj.put("hookText", hookStr)
    // Embed the full native studio snapshot; loadSite prefers it over the
    // keys above.
    obj.put("_native", toJson(""))
    return obj
}

/**
 * Alpha is dropped, so 0x80ff0000 becomes "#ff0000" and a semi-transparent color comes back opaque
 * after loadSite.
 */
private fun hexColor(c: Int): String = String.format(Locale.US, "#%06x", c and 0xFFFFFF)

fun StudioState.loadSite(s: JSONObject) {
    // Prefer the lossless native snapshot when present.
    s.optJSONObject("_native")?.let { load(it); return }
    // This runs only when there is no "_native" object, because the return inside the inline let
    // leaves loadSite.
    surah = s.optInt("surah", 1)
    from = s.optInt("ayahStart", 1)
    // A missing ayahEnd defaults to from, so that site loads as a single ayah.
    to = s.optInt("ayahEnd", from)
    // This path never restores "all"; 1..N comes back as "range".
    range = if (from == to) "single" else "range"
    // An unknown reciter id keeps the current reciter.
    reciter = RECITERS.firstOrNull { it.id == s.optString("reciter") } ?: reciter
    // An unknown font name falls back to index 0.
    fontIdx = FONT_NAMES.indexOf(s.optString("font")).coerceAtLeast(0)
    // A malformed color leaves textColor unchanged.
    runCatching {
        textColor = Color(android.graphics.Color.parseColor(s.optString("textColor", "#ecebdc")))
    }
    bold = s.optString("fontWeight") == "bold"
    lineSpacing = s.optDouble("lineSpacingMultiplier", 1.0).toFloat()
    fontScale = s.optDouble("fontSizeMultiplier", 1.0).toFloat()
    shadow = s.optBoolean("textShadow", false)
    showBasmala = s.optBoolean("showBasmala", false)
    frame = s.optBoolean("showDecorativeFrame", false)
    hlStyle = s.optString("highlightStyle", "glow")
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
    cineFx = s.optString("cinematicEffect", "none")
    cineInt = s.optDouble("cinematicIntensity", 1.0).toFloat()
    cineSpd = s.optDouble("cinematicSpeed", 1.0).toFloat()
    // optBoolean without a default yields false when the key is absent.
    cineGlow = s.optBoolean("cinematicGlow")
    geoPattern = s.optBoolean("showGeometricPattern")
    geoOp = s.optDouble("geometricPatternOpacity", 0.25).toFloat()
    ornament = s.optBoolean("showVerseOrnament")
    showTrans = s.optBoolean("showTranslation", false)
    transLang = s.optString("translationLang", "ar.muyassar")
    ambient = s.optString("ambientSound", "silence")
    ambVol = s.optDouble("ambientVolume", 50.0).toFloat()
    hookOn = s.optBoolean("hookEnabled", false)
    entry = s.optString("ayahTransition", "none")
    exitFx = s.optString("ayahExitTransition", "none")
    // Playback position restarts at the first ayah of the loaded selection.
    current = 0
    val w = s.optInt("outputWidth", 1080); val h = s.optInt("outputHeight", 1920)
    // A width and height pair that is not in SIZES selects index 0. The read defaults are
    // 1080x1920.
    sizeIdx = SIZES.indexOfFirst { it.first == w && it.second == h }.coerceAtLeast(0)
}

/** Parse `obj[key]` as a color string into a packed ARGB Int,
 *  falling back to `default` on any error or missing key. */
private fun parseColorOr(obj: JSONObject, key: String, default: Int): Int = try {
    android.graphics.Color.parseColor(obj.optString(key))
} catch (_: Exception) { default }

/**
 * A missing or unparsable "projects" entry gives an empty array instead of an exception.
 */
fun projects(c: Context): JSONArray =
    try { JSONArray(c.getSharedPreferences("s", 0).getString("projects", "[]")) } catch (_: Exception) { JSONArray() }

// Off-thread image decode via DiskCache, cached per url and sample size.
val bmpCache = HashMap<String, ImageBitmap?>()
suspend fun loadBmp(url: String, sample: Int): ImageBitmap? = withContext(Dispatchers.IO) {
    // The sample size is part of the key, so one url decoded at two sample sizes is cached twice.
    val key = "$url#$sample"
    // getOrPut treats a stored null as absent, so a failed download or decode is retried on the
    // next call.
    bmpCache.getOrPut(key) {
        try {
            val bytes = DiskCache.get(url).readBytes()
            // inSampleSize 2 decodes at half width and half height, a quarter of the pixels.
            val opts = BitmapFactory.Options().apply { inSampleSize = sample }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)?.asImageBitmap()
        } catch (_: Exception) { null }
    }
}


/** Built-in templates: id, name and the settings pairs each one applies. */
val TEMPLATES: List<Triple<String, String, List<Any>>> = listOf(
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
