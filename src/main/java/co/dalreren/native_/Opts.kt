/*
 * An immutable data class of options in which every field has a default, so callers can set only
 * the fields they need by name and change single fields with the generated copy.
 */
package co.dalreren.native_

/**
 * Literals such as 0xFFD4A93C are too large for Int and so are Long, and toInt() keeps the same 32
 * bits as a signed ARGB Int.
 */
data class Opts(
    val hlStyle: String = "glow", val hlColor: Int = 0xFFD4A93C.toInt(),
    val outW: Float = 0f, val outColor: Int = 0xFF071210.toInt(),
    val vOff: Float = 0f, val hookText: String? = null, val hookDur: Float = 3.0f,
    val hookTiming: String = "during",
    val hookFontRes: Int = R.font.cairo, val hookSize: Float = 52f,
    val hookColor: Int = 0xFF0A1A15.toInt(), val hookBgOn: Boolean = true,
    val hookBgColor: Int = 0xFFD4A93C.toInt(), val hookPos: String = "top",
    val hookAnim: String = "fadeSlide",
    val frameStyle: String = "classic",
    val ambient: String = "silence", val ambVol: Float = 50f,
    val recVol: Float = 1.0f,
    val transLang: String = "ar.muyassar", val trans: List<String>? = null,
    val cineEffect: String = "none", val cineIntensity: Float = 1.0f,
    val cineSpeed: Float = 1.0f,
    val glow: Boolean = false,
    val pattern: Boolean = false, val patternOp: Float = 0.25f,
    val ornament: Boolean = false,
    val bgVideo: String? = null,
    val allMode: String = "single",
)
