/*
 * Holds the studio editor's settings as Compose snapshot state, so any composable reading a
 * property recomposes when it changes. The fields cover surah and verse choice, recitation
 * binding, text styling, backgrounds, the hook overlay, cinematic and frame effects, translation,
 * ambient audio, playback and export progress. Derived getters build the surah info, the selected
 * verses and the hook text from these fields, and opts() packs the rendering fields into one Opts
 * value. bgVidLocal, ayahsOf, expStart and expJob are plain fields, so writing them triggers no
 * recomposition.
 */
package co.dalreren.native_

import android.graphics.Typeface
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.Job

class StudioState {
    var surahs by mutableStateOf<List<SurahInfo>>(emptyList())
    var surah by mutableStateOf(1); var ayahs by mutableStateOf<List<Ayah>>(emptyList())
    /**
     * range is read by selected: "all" and "single" are matched by name, and any other string is
     * treated as a from..to span.
     */
    var range by mutableStateOf("single"); var from by mutableStateOf(1); var to by mutableStateOf(1)
    var current by mutableStateOf(0)
    var rec by mutableStateOf<RecSource?>(null); var useRec by mutableStateOf(false); var recMix by mutableStateOf(false)
    /** Explicit recitation binding: recSurah = chosen upload's surah, recId = chosen upload id.
     *  pend* = from/to awaiting (re)analysis against the chosen upload. */
    var recSurah by mutableStateOf(0); var recId by mutableStateOf<String?>(null)
    var pendFrom by mutableStateOf(0); var pendTo by mutableStateOf(0)
    var recAyahs by mutableStateOf<List<Int>>(emptyList())
    /**
     * Defaults to the first entry whose id is "ar.alafasy", or else the first entry; RECITERS[0]
     * throws if the list is empty.
     */
    var reciter by mutableStateOf(RECITERS.firstOrNull { it.id == "ar.alafasy" } ?: RECITERS[0])
    var fontIdx by mutableStateOf(0); var siteFont by mutableStateOf<String?>(null); var siteFontTitle by mutableStateOf<String?>(null); var siteFontTf by mutableStateOf<Typeface?>(null); var fontScale by mutableStateOf(1f); var bold by mutableStateOf(false)
    var lineSpacing by mutableStateOf(1f); var textColor by mutableStateOf(Color(0xFFECEBDC)); var shadow by mutableStateOf(true); var bgUrl by mutableStateOf<String?>(null); var bgVid by mutableStateOf<String?>(null)
    var bgVideos by mutableStateOf<List<String>>(emptyList()) // ordered
    var bgVidItems by mutableStateOf<List<Triple<String, String, String?>>>(emptyList())
    var bgLoading by mutableStateOf(true); var bgImages by mutableStateOf<List<String>>(emptyList())
    var sizeIdx by mutableStateOf(0); var frame by mutableStateOf(false); var showBasmala by mutableStateOf(false); var showTranslation by mutableStateOf(false)
    var hookOn by mutableStateOf(false); var hookIdx by mutableStateOf(0)
    /**
     * These colors are stored as packed ARGB Ints, while textColor above is a Compose Color.
     */
    var hlStyle by mutableStateOf("glow"); var hlColor by mutableStateOf(0xFFD4A93C.toInt()); var outW by mutableStateOf(0f); var outColor by mutableStateOf(0xFF071210.toInt()); var vOff by mutableStateOf(0f)
    var hookText by mutableStateOf(""); var hookDur by mutableStateOf(3f); var hookTiming by mutableStateOf("during")
    var hookFontIdx by mutableStateOf(1); var hookSize by mutableStateOf(52f)
    var hookColor by mutableStateOf(0xFF0A1A15.toInt()); var hookBgOn by mutableStateOf(true); var hookBgColor by mutableStateOf(0xFFD4A93C.toInt()); var hookPos by mutableStateOf("top")
    var hookAnim by mutableStateOf("fadeSlide")
    var segMap by mutableStateOf<Map<Int, List<IntArray>>?>(null)
    var allMode by mutableStateOf("single")
    var cineFx by mutableStateOf("none"); var cineInt by mutableStateOf(1f); var cineSpd by mutableStateOf(1f); var cineGlow by mutableStateOf(false)
    var geoPattern by mutableStateOf(false); var geoOp by mutableStateOf(0.25f); var ornament by mutableStateOf(false); var frameStyle by mutableStateOf("classic")
    var showTrans by mutableStateOf(false); var transLang by mutableStateOf("ar.muyassar"); var transTexts by mutableStateOf<List<String>>(emptyList())
    var ambient by mutableStateOf("silence"); var ambVol by mutableStateOf(50f)
    var entry by mutableStateOf("none"); var exitFx by mutableStateOf("none"); var speed by mutableStateOf(1f); var volume by mutableStateOf(1f); var repeat by mutableStateOf("none")
    var playing by mutableStateOf(false); var err by mutableStateOf("")
    var exporting by mutableStateOf(false); var expPct by mutableStateOf(0f); var expMsg by mutableStateOf(""); var expUri by mutableStateOf<Uri?>(null)
    // Playback position and duration
    var pos by mutableStateOf(0); var dur by mutableStateOf(0)
    /**
     * Not snapshot state, and opts() reads it at call time, so it must be set before opts() is
     * called for the value to reach Opts.
     */
    var bgVidLocal: String? = null   // local path of the background video, passed to opts()
    var ayahsOf = 0   // the surah whose verses are in ayahs
    /**
     * Plain fields like bgVidLocal, so UI that reads them does not update when they change.
     */
    var expStart = 0L; var expJob: Job? = null

    // ---- derived ----
    val info get() = surahs.find { it.number == surah }
    /**
     * For a span, the upper bound is maxOf(from, to), so to < from gives just verse from: from=5,
     * to=3 gives 5..5. A "single" range matches only verses whose n equals from, and an empty
     * ayahs yields an empty list in every case.
     */
    val selected: List<Ayah> get() = when (range) { "all" -> ayahs; "single" -> ayahs.filter { it.n == from }; else -> ayahs.filter { it.n in from..maxOf(from, to) } }
    /**
     * Blank text, meaning empty or only whitespace, falls back to the preset HOOKS[hookIdx], which
     * throws if hookIdx is out of range.
     */
    val hookStr get() = hookText.ifBlank { HOOKS[hookIdx] }
    /**
     * Hook text is passed only when hookOn, and translations only when showTrans (not
     * showTranslation); otherwise each is null. FONT_RES[hookFontIdx] must be a valid index.
     */
    fun opts(): Opts = Opts(hlStyle, hlColor, outW, outColor, vOff, if (hookOn) hookStr else null, hookDur, hookTiming,
        FONT_RES[hookFontIdx], hookSize, hookColor, hookBgOn, hookBgColor, hookPos, hookAnim, frameStyle, ambient, ambVol, volume, transLang, if (showTrans) transTexts else null, cineFx, cineInt, cineSpd, cineGlow, geoPattern, geoOp, ornament, bgVidLocal, allMode)

}
