/*
 * Suggests Quran verses for an Arabic query without a network call, then optionally fills in each
 * verse's text over the network. load reads two asset files once and caches them in this object.
 * That also fills the keyword expansion table, so recommend calls it before expand. recommend
 * normalizes and tokenizes the query, expands the tokens, and scores every idea against its
 * keywords and related terms. It then keeps one suggestion per verse, puts the first suggestion of
 * each surah ahead of the rest, rotates the list by an offset and returns at most 5. fetchTexts
 * fills text and tafsir on those suggestions in place.
 */
package co.dalreren.native_

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import java.text.Normalizer

/**
 * Curated Quranic ideas (ideas.json) plus keyword expansion (ideas_xp.json).
 * Overlap scoring after Arabic normalization, one suggestion per verse,
 * unseen surahs first, up to 5 suggestions.
 */
/** One curated verse idea: [surah]:[ayah] with its title, in a category sharing keyword lists. */
class Idea(val id: String, val surah: Int, val ayah: Int, val category: String, val title: String,
           val keywords: List<String>, val related: List<String>)

object Ideas {

    /**
     * Null until the first load succeeds; after that, load returns this list without rereading the
     * assets.
     */
    private var all: List<Idea>? = null
    /**
     * Maps a keyword to extra phrases whose tokens expand adds. It is empty until load runs, so no
     * expansion happens before then.
     */
    private var relatedByKeyword: Map<String, List<String>> = emptyMap()

    /**
     * Compared against tokens after normalization, so an entry only filters a token when it
     * already matches the normalized form.
     */
    private val stop = setOf("في","من","على","عن","الى","الي","هو","هي","كان","و","يا","اريد","ليس")

    private val label = mapOf(
        "hope" to "الأمل والرجاء", "patience" to "الصبر والابتلاء", "anxiety" to "الطمأنينة وراحة القلب",
        "sadness" to "الحزن والفرج", "provision" to "الرزق والتوكل", "repentance" to "التوبة والاستغفار",
        "forgiveness" to "المغفرة والعفو", "prayer" to "الدعاء", "gratitude" to "الشكر على النعم",
        "parents" to "بر الوالدين", "guidance" to "الهداية والاستقامة", "knowledge" to "العلم والتعلم",
        "afterlife" to "الآخرة", "death" to "الموت والتذكر", "marriage" to "الزواج والمودة",
        "family" to "الأسرة والأبناء", "success" to "النجاح والسعي", "failure" to "الإحباط وبداية جديدة",
        "fear" to "الخوف والأمان", "faith" to "الإيمان واليقين", "taqwa" to "التقوى والطاعة",
        "justice" to "العدل والحقوق", "mercy" to "الرحمة والإحسان", "charity" to "الصدقة والإنفاق",
        "worship" to "العبادة والصلاة", "friday" to "يوم الجمعة", "ramadan" to "رمضان والصيام",
        "general" to "القرآن والذكر", "prophets" to "الأنبياء وقصصهم", "ethics" to "الأخلاق والآداب",
        "salawat" to "الصلاة على النبي")

    fun load(ctx: Context): List<Idea> {
        all?.let { return it }
        // Each group object carries an id, keywords, relatedKeywords, and an ideas array of
        // [surah, ayah, title] arrays.
        val ideasArr = JSONArray(ctx.assets.open("ideas.json").bufferedReader().use { it.readText() })
        val out = ArrayList<Idea>()
        for (i in 0 until ideasArr.length()) {
            val g = ideasArr.getJSONObject(i)
            val id = g.getString("id")
            val keywords = g.getJSONArray("keywords").strings()
            val rel = g.getJSONArray("relatedKeywords").strings()
            val list = g.getJSONArray("ideas")
            for (j in 0 until list.length()) {
                val idea = list.getJSONArray(j)
                // The id counts from 1 within its group, so the third idea of group "hope" becomes
                // "hope-3". Every idea in a group shares the same keyword lists.
                out.add(Idea("$id-${j + 1}", idea.getInt(0), idea.getInt(1),
                    id, idea.getString(2), keywords, rel))
            }
        }
        val xp = JSONObject(ctx.assets.open("ideas_xp.json").bufferedReader().use { it.readText() })
        // Each top-level key maps to its array of phrases.
        relatedByKeyword = xp.keys().asSequence().associateWith { xp.getJSONArray(it).strings() }
        // The cache is set only after both files parse, so a parse failure leaves it null and the
        // next call tries again.
        all = out
        return out
    }

    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }

    /** Arabic normalizer: lowercase, NFD-strip diacritics+tatweel, unify alef/hamza, alef maksura, taa-marbuta, clean symbols. */
    fun norm(s: String): String = Normalizer.normalize(s.lowercase(), Normalizer.Form.NFD)
        .replace(Regex("[\\u0610-\\u061A\\u064B-\\u065F\\u0670\\u06D6-\\u06ED]"), "")
        .replace("ـ", "")
        .replace(Regex("[إأآٱ]"), "ا").replace("ى", "ي")
        .replace(Regex("[ةۀ]"), "ه")
        .replace(Regex("[^\\p{L}\\p{N}\\s]"), " ").replace(Regex("\\s+"), " ").trim()

    /**
     * Strips a leading "ال" only from tokens longer than 3 characters. For example, "الصبر"
     * becomes "صبر", while a 3-character token is kept as is.
     */
    private fun tokenize(str: String): List<String> = norm(str).split(" ")
        .filter { it.isNotEmpty() && it !in stop }
        .map { if (it.startsWith("ال") && it.length > 3) it.substring(2) else it }

    private fun expand(q: String): Set<String> {
        // The LinkedHashSet keeps the query's own tokens ahead of their expansions and drops
        // duplicates.
        val tokens = LinkedHashSet<String>()
        for (tk in tokenize(q)) {
            tokens.add(tk)
            relatedByKeyword[tk]?.flatMap { tokenize(it) }?.let { tokens.addAll(it) }
        }
        return tokens
    }

    private fun has(n: String, term: String): Boolean {
        // Padding both sides with spaces forces whole-word matches: "صبر" matches inside "على صبر"
        // but not inside "صبرا".
        val t = norm(term); return t.isNotEmpty() && (" $n ").contains(" $t ")
    }

    /**
     * Returns the summed score and the first term that scored. A term found as a phrase in the
     * normalized query earns w1. Otherwise its tokens found in the expanded set earn w2 each,
     * capped at two. With w2 = 5 and three token hits, the term earns 10.
     */
    private fun match(n: String, toks: Set<String>, terms: List<String>, w1: Int, w2: Int): Pair<Int, String?> {
        var score = 0; var reason: String? = null
        for (term in terms) {
            if (has(n, term)) score += w1
            else {
                val hit = tokenize(term).filter { it in toks }
                // The continue skips the reason update, so only a term that scored can become the
                // reason.
                if (hit.isNotEmpty()) score += w2 * minOf(hit.size, 2) else continue
            }
            if (reason == null) reason = term
        }
        return score to reason
    }

    /** Offline recommendation; offset rotates the result list. Returns up to 5. */
    fun recommend(ctx: Context, q: String, offset: Int): List<Suggestion> {
        val n = norm(q); if (n.isEmpty()) return emptyList()
        val ideas = load(ctx) // fills the expansion table that expand() reads
        val toks = expand(q)
        val scored = ArrayList<Suggestion>()
        for (idea in ideas) {
            val (ms, mr) = match(n, toks, idea.keywords, 14, 5)
            val (xs, xr) = match(n, toks, idea.related, 8, 2)
            val score = ms + xs
            // Keyword tokens earn at least 5, so one keyword-token hit passes. Related terms earn
            // at most 4 each, so they alone need at least two scoring terms.
            if (score >= 5) {
                // A keyword reason is preferred over a related one.
                val reason = mr ?: xr
                val why = if (reason != null) "لأن موضوعك يرتبط بـ «$reason» ضمن ${label[idea.category]}."
                          else "لأن موضوعك يرتبط بـ ${label[idea.category]}."
                scored.add(Suggestion(idea, score, why))
            }
        }
        // sortByDescending is stable, so equal scores keep the asset file's order.
        scored.sortByDescending { it.score }
        // one suggestion per verse; the first suggestion of each surah comes before the rest
        val seenAyah = HashSet<String>()
        // HashSet.add returns false for a verse already seen, so only the highest-scoring entry
        // per verse survives.
        val deduped = scored.filter { seenAyah.add("${it.idea.surah}:${it.idea.ayah}") }
        val primary = ArrayList<Suggestion>(); val extra = ArrayList<Suggestion>()
        val seenSurah = HashSet<Int>()
        for (s in deduped) if (seenSurah.add(s.idea.surah)) primary.add(s) else extra.add(s)
        val pool = primary + extra
        if (pool.isEmpty()) return pool
        // A negative offset acts as 0. For example, offset 7 with a pool of 5 gives start 2, so
        // the order becomes items 2, 3, 4, 0, 1.
        val start = offset.coerceAtLeast(0) % pool.size
        return (pool.drop(start) + pool.take(start)).take(5)
    }

    /** Fetch Uthmani + Muyassar for each suggestion (one request per suggestion). */
    suspend fun fetchTexts(list: List<Suggestion>): Unit = withContext(Dispatchers.IO) {
        // text of the suggestion's ayah in the given edition, or "" if absent
        fun ayahText(eds: JSONArray, s: Suggestion, edition: Int): String {
            val a = eds.getJSONObject(edition).getJSONArray("ayahs")
            for (k in 0 until a.length()) {
                if (a.getJSONObject(k).getInt("numberInSurah") == s.idea.ayah) {
                    return a.getJSONObject(k).getString("text")
                }
            }
            return ""
        }
        // A failed request or parse leaves that suggestion's fields unchanged, and the loop moves
        // on to the next suggestion.
        for (s in list) try {
            val txt = Api.ext("https://api.alquran.cloud/v1/surah/${s.idea.surah}/editions/quran-uthmani,ar.muyassar")
            val eds = JSONObject(txt).getJSONArray("data")
            // The first edition in the response is read as the verse text and the second as the
            // tafsir.
            s.text = ayahText(eds, s, 0)
            s.tafsir = ayahText(eds, s, 1)
        } catch (e: Exception) { /* leave texts empty */ }
    }
}
