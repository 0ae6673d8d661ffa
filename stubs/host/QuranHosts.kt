/*
 * Routes a request by host name in handle to one of three answerers, each of which parses the path
 * itself and builds its JSON or audio from chapter files that are read once and then cached under
 * "lang/n". The index file's total_verses counts feed firstAyah, which turns a surah and its ayah
 * number into the global number and back, so the alquran.cloud and quran.com answers share one
 * numbering. Word counts from the same Uthmani text set both the quran.com segment timings and the
 * everyayah tone length, which keeps the two in step.
 */
package host

import host.LocalHosts.Reply
import host.LocalHosts.Req
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.PI
import kotlin.math.sin

/**
 * Stands in for the app's outside Quran hosts:
 *  - api.alquran.cloud: /v1/surah, /v1/surah/{n}[/quran-uthmani], /v1/surah/{n}/editions/{a,b,..}, /v1/ayah/{1..6236}[/edition];
 *  - api.quran.com: /api/v4/verses/by_chapter/{s}, with audio.segments [i, word, startMs, endMs] for each word;
 *  - everyayah.com: /data/{folder}/{sss}{aaa}.mp3 for the app's reciter folders, a generated WAV tone of WORD_MS a word.
 * A word is a space-separated token with an Arabic letter, as the app counts them; every reciter reads at that pace.
 * Text from the npm package quran-json 3.1.2 (-Dquran.json.dir, default target/quran-json/package/dist):
 * chapters/{n}.json is the Uthmani text, chapters/{lang}/{n}.json its translations. quran-json leaves the basmala
 * out of ayah 1; it is put back in front (surahs other than 1 and 9) as the real API has it. Arabic tafsir editions
 * (ar.muyassar, ...) are not in quran-json: an ar.* edition is not held, and is answered 404 as any unknown edition.
 */
object QuranHosts {
    val NAMES = setOf("api.alquran.cloud", "api.quran.com", "everyayah.com")

    /** everyayah folders the app knows (Data.kt RECITERS, Root.kt reciters). */
    val FOLDERS = setOf(
        "Abdul_Basit_Murattal_192kbps", "Husary_128kbps", "Minshawy_Murattal_128kbps", "Mustafa_Ismail_48kbps",
        "mahmoud_ali_al_banna_32kbps", "Abdurrahmaan_As-Sudais_192kbps", "Saood_ash-Shuraym_128kbps", "MaherAlMuaiqly128kbps",
        "Abdul_Basit_Mujawwad_128kbps", "Minshawy_Mujawwad_192kbps", "Hudhaify_128kbps", "Husary_Muallim_128kbps",
        "Ayman_Sowaid_64kbps", "khalefa_al_tunaiji_64kbps", "Ibrahim_Akhdar_32kbps", "Alafasy_128kbps", "Fares_Abbad_64kbps",
        "Yasser_Ad-Dussary_128kbps", "Hani_Rifai_192kbps", "ahmed_ibn_ali_al_ajamy_128kbps", "Ghamadi_40kbps",
        "Abdullah_Basfar_192kbps", "Ali_Jaber_64kbps", "Abu_Bakr_Ash-Shaatree_128kbps", "Nasser_Alqatami_128kbps",
        "Muhammad_Ayyoub_128kbps", "Muhammad_Jibreel_128kbps", "Husary_128kbps_Mujawwad", "Abdullaah_3awwaad_Al-Juhaynee_128kbps",
        "Abdullah_Matroud_128kbps", "Ahmed_Neana_128kbps", "Akram_AlAlaqimy_128kbps", "Ali_Hajjaj_AlSuesy_128kbps",
        "Mohammad_al_Tablaway_128kbps", "Muhammad_AbdulKareem_128kbps", "Muhsin_Al_Qasim_192kbps", "Nabil_Rifa3i_48kbps",
        "Salaah_AbdulRahman_Bukhatir_128kbps", "Salah_Al_Budair_128kbps", "Sahl_Yassin_128kbps", "Yaser_Salamah_128kbps",
        "Khaalid_Abdullaah_al-Qahtaanee_192kbps",
    )

    private val dir get() = File(System.getProperty("quran.json.dir") ?: "target/quran-json/package/dist", "chapters")
    private val files = ConcurrentHashMap<String, JSONObject>()
    private fun chapter(n: Int, lang: String? = null) =
        files.getOrPut("$lang/$n") { JSONObject(File(dir, if (lang == null) "$n.json" else "$lang/$n.json").readText()) }
    private val index by lazy { JSONArray(File(dir, "en/index.json").readText()) }
    /** Global number of each surah's first ayah (1-based surahs). */
    private val firstAyah by lazy { IntArray(116).also { a -> a[1] = 1; for (s in 1..114) a[s + 1] = a[s] + count(s) } }
    private val basmala by lazy { verses(1).getJSONObject(0).getString("text") }
    private val LANGS by lazy { dir.listFiles()!!.filter { it.isDirectory }.map { it.name }.toSet() }

    private fun count(s: Int) = index.getJSONObject(s - 1).getInt("total_verses")
    const val WORD_MS = 250
    private fun words(s: Int, i: Int) = verses(s).getJSONObject(i - 1).getString("text").split(' ')
        .count { w -> w.any { it in '\u0621'..'\u064a' || it in 'ٱ'..'ۓ' } }
    private fun verses(s: Int, lang: String? = null) = chapter(s, lang).getJSONArray("verses")

    fun handle(host: String, r: Req): Reply? = when (host) {
        "api.alquran.cloud" -> alquran(r.path.trimEnd('/').split('/').drop(1))
        "api.quran.com" -> quranCom(r)
        else -> everyayah(r.path)
    }

    // ---- api.alquran.cloud ----

    private fun ok(data: Any) = Reply(200, JSONObject().put("code", 200).put("status", "OK").put("data", data).toString())
    private fun notFound(msg: String) = Reply(404, JSONObject().put("code", 404).put("status", "NOT FOUND").put("data", msg).toString())

    private fun surahMeta(s: Int): JSONObject {
        val c = index.getJSONObject(s - 1)
        return JSONObject().put("number", s).put("name", "سُورَةُ " + c.getString("name"))
            .put("englishName", c.getString("transliteration")).put("englishNameTranslation", c.getString("translation"))
            .put("numberOfAyahs", c.getInt("total_verses")).put("revelationType", c.getString("type").replaceFirstChar { it.uppercase() })
    }

    private fun edition(id: String): JSONObject? {
        val lang = id.substringBefore('.')
        return when {
            id.startsWith("quran-") -> JSONObject().put("identifier", id).put("language", "ar").put("format", "text").put("type", "quran")
            lang in LANGS -> JSONObject().put("identifier", id).put("language", lang).put("format", "text").put("type", "translation")
            else -> null
        }
    }

    /** Ayah text of an edition; the Quran text (not tafsir or translation) keeps the basmala in ayah 1. */
    private fun ayahText(s: Int, i: Int, ed: JSONObject): String {
        val lang = ed.getString("language")
        if (lang != "ar") return verses(s, lang).getJSONObject(i - 1).getString("translation")
        val t = verses(s).getJSONObject(i - 1).getString("text")
        return if (ed.getString("type") == "quran" && i == 1 && s != 1 && s != 9) "$basmala $t" else t
    }

    private fun surah(s: Int, ed: JSONObject): JSONObject {
        val ayahs = JSONArray()
        for (i in 1..count(s)) ayahs.put(JSONObject().put("number", firstAyah[s] + i - 1).put("text", ayahText(s, i, ed)).put("numberInSurah", i))
        return surahMeta(s).put("ayahs", ayahs).put("edition", ed)
    }

    private fun alquran(p: List<String>): Reply {
        if (p.size < 2 || p[0] != "v1") return notFound("Not found")
        val n = p.getOrNull(2)?.toIntOrNull()
        return when {
            p.size == 2 && p[1] == "surah" -> ok(JSONArray((1..114).map { surahMeta(it) }))
            p[1] == "surah" && (n == null || n !in 1..114) -> notFound("Surah number should be between 1 and 114")
            p[1] == "surah" && p.size in 3..4 -> edition(p.getOrElse(3) { "quran-uthmani" })?.let { ok(surah(n!!, it)) } ?: notFound("Edition not found")
            p[1] == "surah" && p.size == 5 && p[3] == "editions" -> {
                val eds = p[4].split(',').map { edition(it.trim()) ?: return notFound("Edition not found: $it") }
                ok(JSONArray(eds.map { surah(n!!, it) }))
            }
            p[1] == "ayah" && p.size in 3..4 -> {
                val s = (1..114).lastOrNull { n != null && firstAyah[it] <= n }
                val ed = edition(p.getOrElse(3) { "quran-uthmani" }) ?: return notFound("Edition not found")
                if (n == null || n !in 1..6236 || s == null) notFound("Please specify an Ayah number (1 to 6236)")
                else ok(JSONObject().put("number", n).put("text", ayahText(s, n - firstAyah[s] + 1, ed)).put("edition", ed)
                    .put("surah", surahMeta(s)).put("numberInSurah", n - firstAyah[s] + 1))
            }
            else -> notFound("Not found")
        }
    }

    // ---- api.quran.com ----

    private fun quranCom(r: Req): Reply {
        val s = Regex("/api/v4/verses/by_chapter/(\\d+)").matchEntire(r.path)?.groupValues?.get(1)?.toInt()
        if (s == null || s !in 1..114) return Reply(404, """{"status":404,"error":"Not found"}""")
        val per = (r.param("per_page")?.toIntOrNull() ?: 10).coerceIn(1, 50)
        val page = (r.param("page")?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val total = count(s); val pages = (total + per - 1) / per
        val verses = JSONArray()
        for (i in (page - 1) * per + 1..minOf(total, page * per)) {
            val v = JSONObject().put("id", firstAyah[s] + i - 1).put("verse_number", i).put("verse_key", "$s:$i")
            // The real quran.com segments carry timings taken from the recitation itself, but here
            // word w always spans (w−1)·250 to w·250 ms, so word 3 covers 500–750 ms.
            val segs = JSONArray((1..words(s, i)).map { w -> JSONArray(listOf(w - 1, w, (w - 1) * WORD_MS, w * WORD_MS)) })
            if (r.param("audio") != null) v.put("audio", JSONObject().put("url", "%03d%03d.mp3".format(s, i)).put("segments", segs))
            verses.put(v)
        }
        val pg = JSONObject().put("per_page", per).put("current_page", page).put("next_page", if (page < pages) page + 1 else JSONObject.NULL)
            .put("total_pages", pages).put("total_records", total)
        return Reply(200, JSONObject().put("verses", verses).put("pagination", pg).toString())
    }

    // ---- everyayah.com ----

    private fun everyayah(path: String): Reply {
        val m = Regex("/data/([^/]+)/(\\d{3})(\\d{3})\\.mp3").matchEntire(path)
        val (folder, s, a) = m?.destructured ?: return Reply(404, "Not Found".toByteArray(), "text/html")
        val sn = s.toInt()
        if (folder !in FOLDERS || sn !in 1..114 || a.toInt() !in 1..count(sn)) return Reply(404, "Not Found".toByteArray(), "text/html")
        // everyayah.com serves recorded MP3 files, while this stub answers the same .mp3 path with
        // a WAV 440 Hz tone typed audio/wav that lasts words × 250 ms, so an ayah of 4 words gives
        // a 1000 ms tone.
        return Reply(200, tone(words(sn, a.toInt()) * WORD_MS), "audio/wav")
    }

    /** [ms] of 8 kHz, 16-bit mono PCM WAV: a 440 Hz tone with short fades. */
    fun tone(ms: Int): ByteArray {
        val rate = 8000; val n = rate * ms / 1000
        val pcm = ByteArray(n * 2)
        for (i in 0 until n) {
            val fade = minOf(1.0, i / 400.0, (n - i) / 400.0)
            val v = (sin(2 * PI * 440 * i / rate) * 8000 * fade).toInt()
            pcm[2 * i] = v.toByte(); pcm[2 * i + 1] = (v shr 8).toByte()
        }
        val out = ByteArrayOutputStream()
        fun str(s: String) = out.write(s.toByteArray(Charsets.US_ASCII))
        fun i32(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte()))
        fun i16(v: Int) = out.write(byteArrayOf(v.toByte(), (v shr 8).toByte()))
        str("RIFF"); i32(36 + pcm.size); str("WAVE")
        str("fmt "); i32(16); i16(1); i16(1); i32(rate); i32(rate * 2); i16(2); i16(16)
        str("data"); i32(pcm.size); out.write(pcm)
        return out.toByteArray()
    }
}
