package co.dalreren.native_

import java.io.File

var EXPORT_FONT_FILE: File? = null
var EXPORT_WORD_SEGS: Map<Int, List<IntArray>>? = null

// Builds per-token start times (seconds) from segment rows laid out as
// [wordIndex, startMs, ...].  Tokens containing an Arabic letter are numbered
// 1..N in order and take the start of the matching segment; all other tokens
// get Double.MAX_VALUE.  Returns null when the segment count or the highest
// segment index doesn't match the number of letter tokens, or when an index
// is missing.
fun wordStartsFor(text: String, sl: List<IntArray>?): List<Double>? {
    // This also guards maxOf below, which throws on an empty list.
    if (sl == null || sl.isEmpty()) return null
    // A token counts as a word when it contains an Arabic letter.
    val words = wordRanges(text).map { text.substring(it.first, it.last + 1) }
        .map { w -> w.any { it in '\u0621'..'\u064a' || it in 'ٱ'..'ۓ' } }
    val nWords = words.count { it }
    if (sl.size != nWords) return null
    // Highest segment index must equal the word count.
    if (sl.maxOf { it[0] } != nWords) return null
    val wb = HashMap<Int, Int>()                 // word index -> startMs
    for (r in sl) wb[r[0]] = r[1]
    val starts = ArrayList<Double>()
    var draw = 0
    for (isWord in words) {
        if (isWord) {
            draw += 1
            // A duplicated segment index overwrites its earlier row and leaves another index
            // absent, so it fails here.
            val s = wb[draw] ?: return null      // missing index
            starts.add(s / 1000.0)
        } else starts.add(Double.MAX_VALUE)      // non-letter token
    }
    return starts
}

// Latest index whose start <= tSec (0 if none).
fun wordIdxFromStarts(starts: List<Double>, tSec: Double): Int {
    var idx = 0
    // No early exit: every token is checked, so the last index whose start has passed wins, and
    // MAX_VALUE tokens never match. With starts [0.0, 1.2, MAX, 2.5] and t=2.0, this gives 1.
    for (i in starts.indices) if (tSec >= starts[i]) idx = i
    return idx
}
