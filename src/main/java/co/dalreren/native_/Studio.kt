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

// ─── Theme ──────────────────────────────────────────────────────────
val Line = Color(0xFF1E3A30)
val Dim = Color(0xFF9AB8A8)

// ─── App scope ──────────────────────────────────────────────────────
private val AppScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

// ─── Raster cache ───────────────────────────────────────────────────
private val bmpCache = HashMap<String, ImageBitmap>()

// ─── Thumbnails الخلفيات: حتى 4 تحميلات بآن واحد ───────────────────
private val thumbSem = Semaphore(4)
private val thumbMem = HashMap<String, ImageBitmap>()

// ─── Studio state ───────────────────────────────────────────────────
private var studioState: StudioState? = null
private var pendingSettings: JSONObject? = null

// ─── قوالب جاهزة ───────────────────────────────────────────────────
private val TEMPLATES: List<Triple<String, String, List<Any>>> = listOf(
    // 🌿 تدبر هادئ
    Triple("🌿 تدبر هادئ", "calm", listOf(0, 0xFFF4ECD0L, 1.06f, 1.15f, true, true)),
    // ✨ سينمائي ذهبي
    Triple("✨ سينمائي ذهبي", "cin", listOf(0, 0xFFFFF5DBL, 1.0f, 1.08f, true, true)),
    // 📖 مصحف متصل
    Triple("📖 مصحف متصل", "mushaf", listOf(0, 0xFFECEBDCL, 0.90f, 1.0f, true, false)),
    // 🌅 فجر هادئ
    Triple("🌅 فجر هادئ", "dawn", listOf(0, 0xFFFFF8E8L, 1.04f, 1.12f, true, true))
)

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
