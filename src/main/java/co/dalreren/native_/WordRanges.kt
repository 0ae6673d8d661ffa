/*
 * Holds the timing math and option tables for animating verses on screen and mixing background
 * sound into recorded audio. fxCalc turns a moment within a verse's duration into one Fx snapshot:
 * an entry animation over the first half second, or an exit animation over the last 0.45 s.
 * wordWeights gives each whitespace-separated word a weight from its Arabic letters, and
 * wordIndexAt spreads the duration over the words in proportion to those weights. mixAmbient adds
 * band-limited noise to 16-bit PCM in place, and the key→label lists supply the option names that
 * these functions match on.
 */
package co.dalreren.native_

import java.util.Random
import kotlin.math.exp
import kotlin.math.sin

// حالة مؤثر الآية في لحظة: شفافية وإزاحة (translateX كنسبة من العرض، translateY بوحدات إطار 1080) وتحجيم ودوران (راديان) وضبابية
data class Fx(val opacity: Float = 1f, val translateX: Float = 0f, val translateY: Float = 0f, val scaleX: Float = 1f,
              val scaleY: Float = 1f, val rotationZ: Float = 0f, val blur: Float = 0f)

// fxCalc: مؤثرات الدخول والخروج للآية في اللحظة a من مدتها m (مدة الخروج 0.45)
fun fxCalc(entry: String, exit: String, a: Double, m: Double): Fx {
    /**
     * A zero or negative duration yields the identity snapshot (opacity 1, no motion), so callers
     * never divide by it later.
     */
    if (m <= 0) return Fx()
    val delay = 0.45
    // الخروج
    if (exit != "none" && m > 1.2 && a >= m - delay) {
        // Exit progress runs from 0 to 1 across the final 0.45 s and is squared, so it starts slow
        // and speeds up; with a = m − 0.225, t = 0.5, e = 0.25 and opacity is 0.75.
        val t = minOf((a - (m - delay)) / delay, 1.0)
        val e = (t * t).toFloat()
        val o = 1 - e
        var tx = 0f; var ty = 0f; var sc = 1f; var scy = 1f; var rot = 0f; var blur = 0f
        // An exit name with no branch here still fades, because only opacity changes from the
        // defaults.
        when (exit) {
            "fade" -> {}
            "slideUp" -> ty = -60f * e
            "slideDown" -> ty = 60f * e
            "slideLeft" -> tx = -e * 0.2f
            "slideRight" -> tx = e * 0.2f
            "scaleDown" -> { sc = maxOf(0.01f, 1 - e * 0.25f); scy = sc }
            "zoomIn" -> { sc = 1 + e * 0.22f; scy = sc }
            "flip3d" -> scy = maxOf(0.01f, o)
            "flipHorizontal" -> sc = maxOf(0.01f, o)
            "rotate" -> rot = e * Math.PI.toFloat() / 10
            "shrinkBlur" -> { sc = 1 - e * 0.3f; scy = sc; blur = e * 10 }
        }
        return Fx(opacity = o, translateX = tx, translateY = ty, scaleX = sc, scaleY = scy, rotationZ = rot, blur = blur)
    }
    // الدخول
    val t = minOf(a / 0.5, 1.0).toFloat()
    /**
     * The entry runs over a fixed 0.5 s with a cubic ease-out; with a = 0.25, t = 0.5 and e = 1 −
     * 0.125 = 0.875, which is also the opacity.
     */
    var e = 1 - (1 - t) * (1 - t) * (1 - t)
    var tx = 0f; var ty = 0f; var sc = 1f; var scy = 1f; var rot = 0f
    when (entry) {
        "slideDown" -> ty = -55f * (1 - e)
        "slideLeft" -> tx = (1 - e) * 0.2f
        "slideRight" -> tx = -(1 - e) * 0.2f
        "scale" -> { sc = 0.82f + 0.18f * e; scy = sc }
        "zoomIn" -> { sc = 0.72f + 0.28f * e; scy = sc }
        "zoomOut" -> { sc = 1.25f - e * 0.25f; scy = sc }
        "blurFade" -> { sc = 0.94f + e * 0.06f; scy = sc; ty = 20f * (1 - e) }
        "flip3d" -> { scy = maxOf(0.01f, e); ty = 35f * (1 - e) }
        "flipHorizontal" -> sc = maxOf(0.01f, e)
        "rotate" -> { rot = (1 - e) * -Math.PI.toFloat() / 10; sc = 0.9f + 0.1f * e; scy = sc }
        "bounce" -> {
            val c = t - 1
            // This curve gives 0 at t = 0 (c = −1: −2.70158 + 1 + 1.70158) and 1 at t = 1, with
            // overshoot in between, so scale ends at exactly 1 and the vertical offset ends at 0.
            val bd = 2.70158f * c * c * c + 1 + 1.70158f * c * c
            sc = 0.72f + 0.28f * bd; scy = sc; ty = 45f * (1 - bd)
        }
        "none" -> e = 1f
        // fadeSlide وأي قيمة أخرى: انزلاق صاعد
        else -> ty = 45f * (1 - e)
    }
    /**
     * Entry opacity equals the eased progress, so the "none" branch forcing e to 1 is what makes
     * that choice appear fully visible at once.
     */
    return Fx(opacity = e, translateX = tx, translateY = ty, scaleX = sc, scaleY = scy, rotationZ = rot, blur = 0f)
}

// تقسيم النص إلى كلمات مفصولة بالمسافات
fun wordRanges(text: String): List<IntRange> = Regex("""\S+""").findAll(text).map { it.range }.toList()

// أوزان الكلمات (عدد الأحرف العربية + 0.7 إن وُجدت علامات قرآنية)
fun wordWeights(text: String): List<Double> = wordRanges(text).map { r ->
    val w = text.substring(r.first, r.last+1)
    // Counts only letters in the Arabic blocks tested by isAr; digits and Latin letters add
    // nothing.
    var base = 0; w.forEach { if (isAr(it)) base++ }
    val hasMadd = w.any { it.code in 0x06D6..0x06FF }
    // The floor of 1.0 keeps every word's share above zero, so words without Arabic letters still
    // get screen time.
    maxOf(1.0, base + (if (hasMadd) 0.7 else 0.0))
}

// فهرس الكلمة الناطقة من الموضع الزمني
fun wordIndexAt(text: String, t: Double, m: Double): Int {
    val ws = wordWeights(text); if (ws.isEmpty() || m <= 0) return -1
    val sum = ws.sum()
    var acc = 0.0
    for (i in ws.indices) {
        // Each word gets a slice of m in proportion to its weight; with weights [3, 2] and m = 10,
        // the slices are [0, 6) and [6, 10), so t = 7 gives 1.
        val d = ws[i] / sum * m
        if (t >= acc && t < acc + d) return i
        acc += d
    }
    // A time outside every slice maps to the first word if negative, otherwise to the last; t = 10
    // in the example above gives 1.
    return if (t < 0) 0 else ws.size - 1
}

// مزج صوت محيطي (ضجيج مُرشَّح) في عينات PCM بعمق 16 بت
fun mixAmbient(pcm: ByteArray, rate: Int, ch: Int, kind: String, vol: Float, recVol: Float) {
    // The fixed seed makes each call add the same noise sequence for the same settings.
    val rnd = Random(7)
    var l1 = 0.0; var l2 = 0.0
    val cutoff = if (kind == "rain") 450.0 else 90.0
    // l1 is low-passed noise at cutoff, and l2 low-passes (noise − l1) at cut2, so the result
    // keeps roughly the band between the two frequencies; "waves" uses the non-rain, non-wind
    // defaults of 90 Hz and 1400 Hz.
    val cut2 = if (kind == "rain") 8000.0 else if (kind == "wind") 650.0 else 1400.0
    // These are one-pole smoothing coefficients; for rain at 44100 Hz, a1 = exp(−2π·450/44100) ≈
    // 0.938.
    val a1 = exp(-2*Math.PI*cutoff/rate); val a2 = exp(-2*Math.PI*cut2/rate)
    // Volume is clamped to 0–100 and mapped to at most 0.18; vol = 50 gives nv = 0.09.
    val nv = vol.coerceIn(0f,100f) * 0.18 / 100.0
    val lfoF = if (kind == "wind") 0.12 else 0.07
    // n counts whole frames of ch 16-bit samples, so any leftover bytes at the end stay untouched.
    val n = pcm.size / (ch * 2)
    for (i in 0 until n) {
        val r = rnd.nextDouble()*2-1
        l1 = l1*a1 + (1-a1)*r
        l2 = l2*a2 + (1-a2)*(r - l1)
        // Rain keeps a steady level; the other kinds swing between 0.3·nv and 1.7·nv at lfoF Hz.
        val lfo = if (kind == "rain") nv else 0.7*nv*sin(2*Math.PI*lfoF*i/rate) + nv
        val s = lfo * l2
        for (c in 0 until ch) {
            val idx = (i*ch + c)*2
            // The samples are little-endian and signed; the low byte is masked, and the high byte
            // keeps its sign through the shift.
            val cur = (pcm[idx].toInt() and 0xff) or (pcm[idx+1].toInt() shl 8)
            // The recording is scaled by recVol and the same noise value goes to every channel of
            // the frame; the sum is clamped to the 16-bit range before it is written back.
            val mix = (cur * recVol + s * 32767.0 * 2.2).toInt().coerceIn(-32768,32767)
            pcm[idx] = (mix and 0xff).toByte(); pcm[idx+1] = ((mix shr 8) and 0xff).toByte()
        }
    }
}

/**
 * Covers the Unicode Arabic, Arabic Supplement and Arabic Extended-A blocks plus both Arabic
 * presentation-form blocks.
 */
private fun isAr(c: Char) = c.code in 0x0600..0x06FF || c.code in 0x0750..0x077F || c.code in 0x08A0..0x08FF ||
    c.code in 0xFB50..0xFDFF || c.code in 0xFE70..0xFEFF

// قوائم الخيارات: مفتاح ← تسمية معروضة
val ENTRY_FX = listOf("fadeSlide" to "✨ انزلاق صاعد","slideDown" to "⬇️ هبوط من الأعلى","slideLeft" to "➡️ من اليمين","slideRight" to "⬅️ من اليسار","scale" to "🔍 تكبير ناعم","zoomIn" to "🔎 اقتراب","zoomOut" to "🔭 تقريب واسع","blurFade" to "🌫️ تلاشٍ ضبابي","flip3d" to "🔄 انعطاف عمودي","flipHorizontal" to "↔️ انعطاف أفقي","rotate" to "🌀 دوران","bounce" to "🏀 ارتداد","none" to "⏹️ ثابت")
/**
 * Every key in ENTRY_FX and in this list has a matching branch in fxCalc; the entry key
 * "fadeSlide" is served by fxCalc's else branch.
 */
val EXIT_FX = listOf("fade" to "✨ تلاشٍ هادئ","slideDown" to "⬇️ انزلاق للأسفل","slideUp" to "⬆️ صعود متلاشٍ","slideLeft" to "⬅️ خروج لليسار","slideRight" to "➡️ خروج لليمين","scaleDown" to "🔍 تصغير","zoomIn" to "🚀 اندفاع للأمام","flip3d" to "↕️ انطواء عمودي","flipHorizontal" to "↔️ انطواء أفقي","rotate" to "🌀 دوران","shrinkBlur" to "🌫️ تصغير وضبابية","none" to "⏹️ فوري")
val HL_STYLES = listOf("none" to "بدون","glow" to "✨ توهج","background" to "🟨 خلفية","underline" to "➖ تسطير","scale" to "🔠 تكبير")
/**
 * These literals exceed Int.MAX_VALUE, so both color lists hold Long values.
 */
val HL_COLORS = listOf(0xFFD4A93C, 0xFFF0C85C, 0xFFFFFFFF, 0xFF4ADE80, 0xFF22D3EE, 0xFFF472B6)
val OUT_COLORS = listOf(0xFF071210, 0xFF000000, 0xFFD4A93C, 0xFFFFFFFF)
val HOOK_POS = listOf("top" to "أعلى","center" to "وسط","bottom" to "أسفل")
val HOOK_ANIM = listOf("fadeSlide" to "تلاشٍ وانزلاق","fade" to "تلاشٍ","slide" to "انزلاق","none" to "بدون")
val HOOK_TIMING = listOf("before" to "قبل التلاوة","during" to "أثناء التلاوة")
val FRAME_STYLES = listOf("classic" to "كلاسيكي مذهب","royal" to "أقواس ملكية","minimal" to "عصري رفيع","corners" to "أركان أرابيسك")
val AMBIENTS = listOf("silence" to "🔕 صامت","rain" to "🌧️ مطر","wind" to "💨 ريح","waves" to "🌊 أمواج")
val TRANS_LANGS = listOf(
"ar.muyassar"     to "التفسير الميسر — عربي",
"en.sahih"        to "English — Saheeh International",
"fr.hamidullah"   to "Français — Hamidullah",
"ur.jalandhry"    to "اردو — جالند\u06c1ری",
"id.indonesian"   to "Bahasa Indonesia — Kemenag",
"tr.diyanet"      to "Türkçe — Diyanet",
"es.cortes"       to "Español — Cortes",
"ru.kuliev"       to "Русский — Кулиев",
"en.yusufali"     to "English — Yusuf Ali",
"en.pickthall"    to "English — Pickthall",
"en.itani"        to "English — Clear Quran (Itani)",
"de.aburida"      to "Deutsch — Abu Rida",
"it.piccardo"     to "Italiano — Piccardo",
"nl.keyzer"       to "Nederlands — Keyzer",
"pt.elhayek"      to "Português — El-Hayek",
"sv.bernstrom"    to "Svenska — Bernström",
"pl.bielawskiego" to "Polski — Bielawskiego",
"ro.grigore"      to "Română — Grigore",
"sq.ahmeti"       to "Shqip — Ahmeti",
"bs.korkut"       to "Bosanski — Korkut",
"az.mammadaliyev" to "Azərbaycan — Məmmədəliyev",
"uz.sodik"        to "O\u02bbzbek — Sodik",
"fa.makarem"      to "فارسی — مکارم شیرازی",
"fa.ayati"        to "فارسی — آیتی",
"ku.asan"         to "کوردی — ئاسان",
"ug.saleh"        to "ئۇيغۇرچە — Saleh",
"bn.bengali"      to "বাংলা — মুহিউদ্দীন খান",
"hi.hindi"        to "हिन्दी — \u092b\u093cारू\u0915\u093c \u0916\u093cान",
"ta.tamil"        to "தமிழ் — ஜான் டிரஸ்ட்",
"ml.abdulhameed"  to "മലയാളം — \u0d05\u0d2c\u0d4d\u0d26\u0d41\u0d32\u0d4d\u200d ഹമീദ്",
"ms.basmeih"      to "Bahasa Melayu — Basmeih",
"sw.barwani"      to "Kiswahili — Al-Barwani",
"so.abduh"        to "Soomaali — Abduh",
"ha.gumi"         to "Hausa — Gumi",
"zh.jian"         to "中文 — 马坚",
"ja.japanese"     to "日本語",
"ko.korean"       to "한국어",
"th.thai"         to "ภาษาไทย"
)

// خيارات المؤثرات السينمائية
val CINE_FX = listOf("none" to "🚫 بدون",
    "particles" to "✨ ذرات ذهبية", "lightRays" to "☀️ أشعة ذهبية",
    "vignette" to "🌑 تعتيم الأطراف", "filmGrain" to "🎞️ حبيبات",
    "kenBurns" to "🎥 حركة كاميرا", "bokeh" to "💫 بوكيه",
    "mist" to "🌫️ ضباب", "stars" to "⭐ نجوم",
    "petals" to "🌸 بتلات", "aurora" to "🌌 شفق", "dust" to "🌾 غبار")

val ALL_MODES = listOf("single" to "📱 آية واحدة", "focusActive" to "🌟 تركيز سينمائي",
    "cards" to "🗂 بطاقات", "scrolling" to "📜 تمرير", "continuous" to "📖 متواصل")
