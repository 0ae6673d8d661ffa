package co.dalreren.native_

import android.content.Context
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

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

/**
 * SupervisorJob keeps one failing coroutine from cancelling the others in this scope.
 */
val AppScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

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
