/*
 * Plays a surah ayah by ayah for the chosen reciter and exposes all playback, download and timing
 * state as Compose state for the UI. open loads the surah text, then playIdx builds a fresh
 * MediaPlayer for each ayah, and its completion listener calls done, which picks the next index
 * from repeat. The gen counter lets listeners of a replaced player recognise that they are stale
 * and do nothing. Word timing segments are cached per reciter and surah under
 * filesDir/offline/seg, and wordAt turns a playback position into a highlighted word. init must
 * run first, because every path, preference and service call reads app.
 */
package co.dalreren.native_

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.PowerManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.File
import java.io.FileOutputStream
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

// مشغّل الآيات المتتابع — MediaPlayer داخل العملية.
object QPlayer {
    /**
     * Set only by init; any read before init throws UninitializedPropertyAccessException.
     */
    lateinit var app: Context

    // — حالة معروضة (تُعاد الرسم عند كل تغيّر) —
    var reciter by mutableStateOf(RECITERS.firstOrNull { it.id == "ar.alafasy" } ?: RECITERS[0])
    var surah by mutableStateOf(0)      // 0 = لا شيء مُحمَّل
    var surahName by mutableStateOf("")
    var ayahs by mutableStateOf<List<Ayah>>(emptyList())
    /**
     * Index into ayahs, not the ayah number; ayahs[idx].n is the number used in file names and
     * URLs.
     */
    var idx by mutableStateOf(0)
    var playing by mutableStateOf(false)
    var loading by mutableStateOf(false)
    var err by mutableStateOf("")
    var repeat by mutableStateOf(0)     // 0 إيقاف | 1 آية | 2 سورة
    var speed by mutableStateOf(1.0f)
    /**
     * Checked by the ticker in init once a second, so the stop can land up to about a second after
     * this time.
     */
    var sleepAt by mutableStateOf(0L)   // وقت انتهاء مؤقّت النوم (epoch ms) | 0 إيقاف
    var posMs by mutableStateOf(0)      // موضع التشغيل الحالي
    var durMs by mutableStateOf(0)      // مدة الآية الحالية
    // فهرس السور (من AlQuran Cloud، ويُخزَّن محليًا)
    var surahs by mutableStateOf<List<SurahInfo>>(emptyList())
    // آيات القارئ المحمّلة محليًا: رقم السورة ← عدد الآيات
    val have = mutableStateMapOf<Int, Int>()
    // تقدّم تحميل السورة: رقم السورة ← 0..1
    val dl = mutableStateMapOf<Int, Float>()
    /**
     * A concurrent set because cancelDownload adds to it from UI calls while downloads run on
     * appScope coroutines; download(info) removes the surah first so an old cancel cannot stop a
     * new download.
     */
    internal val cancelDl: MutableSet<Int> = java.util.concurrent.ConcurrentHashMap.newKeySet()
    // أوقات المقاطع الكلمية: رقم الآية ← [[رقم الكلمة، بداية، نهاية]] — يُجلب مرة لكل سورة ويُخزَّن
    val SEG_IDS = mapOf(
        "Alafasy_128kbps" to 7, "Abdul_Basit_Murattal_192kbps" to 2,
        "Abdul_Basit_Mujawwad_128kbps" to 1, "Abdurrahmaan_As-Sudais_192kbps" to 3,
        "Hani_Rifai_192kbps" to 5, "Minshawy_Murattal_128kbps" to 9,
        "Minshawy_Mujawwad_192kbps" to 8, "Saood_ash-Shuraym_128kbps" to 10,
        "Abu_Bakr_Ash-Shaatree_128kbps" to 4, "Husary_128kbps" to 6,
        "Husary_Muallim_128kbps" to 12, "Mohammad_al_Tablaway_128kbps" to 11
    )  // هوية التلاوة في quran.com لكل مجلد قارئ
    /**
     * Keyed by ayah number; each IntArray holds word number, start and end, the layout that wordAt
     * reads.
     */
    var segs by mutableStateOf<Map<Int, List<IntArray>>>(emptyMap())
    /**
     * Records which "segId:surah" the current segs belong to, so a result can be matched against
     * segKeyNow.
     */
    var segKey by mutableStateOf("")
    /**
     * A folder missing from SEG_IDS gives 0, so Alafasy_128kbps on surah 2 gives "7:2" and an
     * unknown folder gives "0:2".
     */
    fun segKeyNow(): String = "${SEG_IDS[reciter.folder] ?: 0}:$surah"
    /** يضمن ملف مقاطع السورة: محلي أولاً، وإلا يُجلب من quran.com. */
    internal suspend fun ensureSegs(segId: Int, s: Int): String? {
        // One file per recitation and surah, named segId_surah.json.
        val f = File(app.filesDir, "offline/seg/${segId}_$s.json")
        // A length above 2 means a file holding nothing or only "{}" is treated as absent and
        // fetched again.
        if (f.exists() && f.length() > 2) return f.readText()
        return try {
            val obj = org.json.JSONObject()
            var page = 1
            while (true) {
                // The API returns 50 verses per page, and the loop follows its pagination.
                val body = Api.ext("https://api.quran.com/api/v4/verses/by_chapter/$s?audio=$segId&per_page=50&page=$page")
                val root = org.json.JSONObject(body)
                val verses = root.getJSONArray("verses")
                for (i in 0 until verses.length()) {
                    val v = verses.getJSONObject(i)
                    // A verse with no audio segments gets no key at all, so lookups for it come
                    // back null.
                    val segs = v.optJSONObject("audio")?.optJSONArray("segments") ?: continue
                    val arr = org.json.JSONArray()
                    for (j in 0 until segs.length()) {
                        val e = segs.getJSONArray(j)
                        if (e.length() >= 4) arr.put(org.json.JSONArray()
                            .put(e.get(1).toString().toDouble().toInt())
                            .put(e.get(2).toString().toDouble().toInt())
                            .put(e.get(3).toString().toDouble().toInt()))
                    }
                    // JSONObject keys are strings, so the verse number is stored as text and
                    // turned back with toInt when parsed.
                    obj.put(v.getInt("verse_number").toString(), arr)
                }
                val next = root.optJSONObject("pagination")?.opt("next_page")
                // A missing next_page and an explicit JSON null both end the loop.
                if (next == null || next == org.json.JSONObject.NULL) break
                // With the cap below, at most pages 1 to 19 are fetched: after page 19 the counter
                // reaches 20 and the loop breaks.
                page++
                if (page >= 20) break
            }
            // Nothing is written when no verse had segments, so the next call tries the network
            // again.
            if (obj.length() == 0) return null
            // Written before returning so later calls are served from the file.
            f.parentFile?.mkdirs(); f.writeText(obj.toString()); obj.toString()
        } catch (e: Exception) { null }  // لا يُخزَّن الفشل — يُعاد الجلب لاحقًا
    }
    /**
     * Unlike loadSegs, this only returns the parsed map and leaves segs and segKey alone; it
     * returns null when the folder has no segment id or no text is found.
     */
    suspend fun loadSegMap(folder: String, s: Int): Map<Int, List<IntArray>>? {
        val segId = SEG_IDS[folder] ?: return null
        // Only the read runs on the IO dispatcher; the parsing below runs on the caller's
        // dispatcher.
        val txt = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            loadSegMapTxt(segId, s)
        } ?: return null
        val obj = JSONObject(txt)
        val parsed = HashMap<Int, List<IntArray>>()
        for (k in obj.keys()) {
            val arr = obj.getJSONArray(k)
            parsed[k.toInt()] = (0 until arr.length()).map {
                val e = arr.getJSONArray(it)
                // Takes the first three elements, matching the three-element arrays that
                // ensureSegs writes.
                intArrayOf(e.getInt(0), e.getInt(1), e.getInt(2))
            }
        }
        return parsed
    }
    /**
     * Clears segs and sets segKey before suspending, so highlights from the previous surah or
     * reciter vanish at once.
     */
    suspend fun loadSegs() {
        val segId = SEG_IDS[reciter.folder] ?: 0
        val s = surah; val key = "$segId:$s"
        segs = emptyMap(); segKey = key
        // A folder without a segment id, or no loaded surah, leaves segs empty.
        if (segId == 0 || s == 0) return
        val txt = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            loadSegsTxt(segId, s)
        } ?: return
        val obj = JSONObject(txt)
        val parsed = HashMap<Int, List<IntArray>>()
        for (k in obj.keys()) {
            val arr = obj.getJSONArray(k)
            parsed[k.toInt()] = (0 until arr.length()).map {
                val e = arr.getJSONArray(it)
                intArrayOf(e.getInt(0), e.getInt(1), e.getInt(2))
            }
        }
        // pickReciter and open can both start this while an earlier call is still suspended.
        // Keeping the result only when the key still matches stops an older load from overwriting
        // a newer one: a "7:2" load finishing after a switch to a reciter with id 3 sees "3:2" and
        // is dropped.
        if (segKeyNow() == key) segs = parsed
    }
    /** فهرس الكلمة المُبرَزة عند موضع القراءة (أرقام الكلمات في المقاطع 1-based). */
    fun wordAt(list: List<IntArray>, pos: Int): Int {
        // ابرز الكلمة الجاري نطقُها الآن (تظهر أثناء نطقها)، لا بعده
        var cw = -1
        // Relies on segments sorted by start. The loop keeps the last word whose start is at or
        // before pos and returns it zero-based. For [[1,0,500],[2,500,900]] and pos 600 the result
        // is 1. A pos before the first start returns -1. The end time is not read, so a word stays
        // lit through a gap until the next one starts.
        for (s in list) { if (pos < s[1]) break; cw = s[0] - 1 }
        return cw
    }

    // — داخلي —
    internal var mp: MediaPlayer? = null
    /**
     * Bumped by playIdx and stopAll; each player's listeners compare their captured copy against
     * it.
     */
    internal var gen = 0                // رقم مشغّل لإبطال ردود الاستدعاءات القديمة
    /**
     * The ayah index that already had its one retry; -1 means none. It changes only when a
     * different index fails.
     */
    private var retried = -1
    private var focused = false
    /**
     * Set by pauseAll and deleteAll and cleared by downloadAll.
     */
    var allStop = false
    private var ticker: kotlinx.coroutines.Job? = null
    /**
     * Only full and transient loss pause playback; ducking and regaining focus are ignored, so
     * playback does not resume by itself.
     */
    private val afl = AudioManager.OnAudioFocusChangeListener { fc ->
        if (fc == AudioManager.AUDIOFOCUS_LOSS || fc == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) { focused = false; pause() }
    }
    /**
     * Registered in init for ACTION_AUDIO_BECOMING_NOISY.
     */
    private val noisy = object : BroadcastReceiver() {
        override fun onReceive(c: Context?, i: Intent?) { pause() }  // سماعة الأذن
    }

    /**
     * Stores and returns whether focus was granted; toggle and the prepared listener ask again
     * only while focused is false.
     */
    private fun focus(): Boolean {
        val am = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        focused = am.requestAudioFocus(afl, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) ==
            AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        return focused
    }

    /**
     * f is a fraction of durMs: with durMs 40000 and f 0.25 the player seeks to 10000. It does
     * nothing while durMs is 0, which is before preparation. posMs is set directly so the UI moves
     * without waiting for the ticker.
     */
    fun seekTo(f: Float) {
        try { val m = mp ?: return; if (durMs > 0) { m.seekTo((durMs * f).toInt()); posMs = (durMs * f).toInt() } } catch (e: Exception) {}
    }

    /**
     * The ticker is launched only while ticker is null, so calling init again does not start a
     * second loop.
     */
    fun init(c: Context) {
        app = c.applicationContext
        // استرجاع قارئ المستخدم المختار (يبقى بعد إغلاق التطبيق)
        app.getSharedPreferences("qp", Context.MODE_PRIVATE).getString("rec", "")?.let { id ->
            RECITERS.firstOrNull { it.id == id }?.let { reciter = it }
        }
        // توقّف الصوت عند نزع السماعة
        try { app.registerReceiver(noisy, IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) } catch (e: Exception) {}
        // حلقة تحديث الموضع ومؤقّت النوم (مرة في الثانية)
        if (ticker == null) ticker = appScope.launch {
            while (isActive) {
                delay(1000)
                // posMs is refreshed only while playing, so it stays put when paused.
                if (playing) { try { mp?.let { posMs = it.currentPosition } } catch (e: Exception) {} }
                // مؤقّت النوم: ينهي الجلسة عند الانتهاء
                if (sleepAt > 0 && System.currentTimeMillis() >= sleepAt) { sleepAt = 0; stopAll() }
            }
        }
    }

    /** القراءة الأخيرة المحفوظة: (رقم السورة، فهرس الآية) — مخزّنة وتبقى بعد إغلاق التطبيق */
    fun lastPos(): Pair<Int, Int>? {
        // A stored lastS of 0, including the default when nothing is saved, means no saved
        // position.
        val sp = app.getSharedPreferences("qp", Context.MODE_PRIVATE)
        val s = sp.getInt("lastS", 0); return if (s > 0) s to sp.getInt("lastI", 0) else null
    }

    /**
     * The choice is persisted under "rec" and read back in init. The ayah already playing is not
     * restarted; the new reciter is used from the next playIdx.
     */
    fun pickReciter(r: Reciter) {
        reciter = r
        app.getSharedPreferences("qp", Context.MODE_PRIVATE).edit().putString("rec", r.id).apply()
        refreshHave()  // هل هذا القارئ مُحمَّل؟
        if (surah > 0) appScope.launch { loadSegs() }  // المقاطع الكلمية تختلف من قارئ لآخر
    }

    // — روابط الصوت —
    private fun nn(surah: Int, ayah: Int): String = String.format(Locale.US, "%03d%03d", surah, ayah)
    /**
     * Surah 2 ayah 255 gives a file name of 002255.mp3.
     */
    fun url(r: Reciter, s: Int, n: Int): String =
        "https://everyayah.com/data/${r.folder}/${nn(s, n)}.mp3"
    // ملف التحميل المحلي: filesDir/offline/<folder>/<nnn>.mp3 (لا يحذفه تنظيف التخزين)
    fun local(r: Reciter, s: Int, n: Int): File {
        // Calling this also creates the reciter folder.
        val dir = File(app.filesDir, "offline/${r.folder}").apply { mkdirs() }
        return File(dir, "${nn(s, n)}.mp3")
    }
    // عدد الآيات المحمّلة لكل سورة عند القارئ المختار
    fun refreshHave() {
        // The reciter is captured before launching, so switching during the scan still counts the
        // folder that was requested.
        val now = reciter
        appScope.launch {
            val counts = withContext(Dispatchers.IO) {
                val m = HashMap<Int, Int>()
                File(app.filesDir, "offline/${now.folder}").listFiles()?.forEach { f ->
                    val s = f.name.take(3).toIntOrNull()
                    // The first three characters are the surah number, so 002255.mp3 counts toward
                    // surah 2. Empty files and .mp3.tmp leftovers are skipped.
                    if (s != null && f.name.endsWith(".mp3") && f.length() > 0) m[s] = (m[s] ?: 0) + 1
                }
                m
            }
            // The map is replaced in full only after the scan returns, so surahs with no files
            // drop out.
            have.clear(); have.putAll(counts)
        }
    }

    // — فهرس السور —
    suspend fun loadSurahs() {
        // The network is always tried first and the file is only a fallback. If both fail, surahs
        // keeps its previous value.
        val f = File(app.filesDir, "offline/surahs.json")
        // شبكة أولاً → تخزين؛ تعذّرت → من الكاش
        try {
            val body = Api.ext("https://api.alquran.cloud/v1/surah")
            f.parentFile?.mkdirs(); f.writeText(body)
        } catch (e: Exception) {}
        try {
            val txt = f.readText()
            val arr = JSONObject(txt).getJSONArray("data")
            surahs = (0 until arr.length()).map {
                val o = arr.getJSONObject(it)
                SurahInfo(o.getInt("number"), o.getString("name"), o.getString("englishName"),
                    o.getInt("numberOfAyahs"), o.getString("revelationType"))
            }
        } catch (e: Exception) {}
    }

    // — نص الآيات (محلي أولاً، وإلا من AlQuran Cloud بالرسم العثماني) —
    suspend fun loadText(surah: Int): List<Ayah> {
        // Cache first, the reverse of loadSurahs: once the file exists it is never fetched again.
        val f = File(app.filesDir, "offline/text/$surah.json")
        var txt: String? = null
        if (f.exists()) txt = f.readText() else {
            try {
                val body = Api.ext("https://api.alquran.cloud/v1/surah/$surah/quran-uthmani")
                txt = body
                f.parentFile?.mkdirs(); f.writeText(body)
            } catch (e: Exception) {}
        }
        if (txt == null) return emptyList()
        // Parse errors here are not caught and reach the caller of loadText.
        val arr = JSONObject(txt).getJSONObject("data").getJSONArray("ayahs")
        return (0 until arr.length()).map {
            val o = arr.getJSONObject(it)
            var t = o.getString("text")
            // البسملة: الآية 1 تبدأ بها في غالب السور (تُستثنى الفاتحة والتوبة اللتان
            // تدخلانها ضمن نصّ الآية 1) → تُنزع لنعرضها عنوانًا مستقلاً (كتطبيقات القرآن)
            if (o.getInt("numberInSurah") == 1 && surah != 1 && surah != 9) {
                val parts = t.split(" ")
                // Drops the first four space-separated words; text of four words or fewer is kept
                // unchanged.
                if (parts.size > 4) t = parts.drop(4).joinToString(" ")
            }
            Ayah(o.getInt("numberInSurah"), t)
        }
    }

    // — التحكم —
    suspend fun open(info: SurahInfo, from: Int = 0) {
        // The new surah and name are set before the text loads, so the UI shows them while
        // loading.
        err = ""; loading = true
        surah = info.number; surahName = info.name; ayahs = emptyList()
        val list = loadText(info.number)
        if (list.isEmpty()) { loading = false; err = "تعذر تحميل نص السورة. تحقق من الإنترنت أو حمّل السورة أولًا."; return }
        ayahs = list
        // Playback starts before segments load, so audio does not wait on the timing fetch.
        playIdx(from)
        loadSegs()   // جلب/استرجاع المقاطع الكلمية لإظهار الكتابة المُقروءة
    }

    fun playIdx(i: Int) {
        if (ayahs.isEmpty()) return
        // Clamps the index, so -1 plays the first ayah and any index past the end plays the last.
        val pos = i.coerceIn(0, ayahs.size - 1)
        // The new gen is captured as g; any later playIdx or stopAll makes this player's listeners
        // ignore themselves.
        val g = ++gen
        try { mp?.release() } catch (e: Exception) {}
        mp = null
        idx = pos; loading = true; err = ""; posMs = 0; durMs = 0
        // حفظ القراءة الأخيرة (تبقى بعد إغلاق التطبيق) ليكمل منها دائمًا
        app.getSharedPreferences("qp", Context.MODE_PRIVATE).edit()
            .putInt("lastS", surah).putInt("lastI", pos).apply()
        val nn = ayahs[pos].n
        // محلي أولاً، وإلا من ذاكرة القرص أو الرابط
        val file = local(reciter, surah, nn)
        // A non-empty downloaded file is preferred; otherwise DiskCache.pathOrUrl supplies the
        // source.
        val src = if (file.exists() && file.length() > 0) file.absolutePath
                  else DiskCache.pathOrUrl(url(reciter, surah, nn))
        try {
            // مشغّل النظام مباشرة
            val p = MediaPlayer()
            mp = p
            p.setAudioAttributes(
                AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA).build()
            )
            p.setDataSource(src)
            // WakeLock ينتهي تلقائيًا عند التوقف/التحرير (لا يُستنزف البطارية)
            try { p.setWakeMode(app, PowerManager.PARTIAL_WAKE_LOCK) } catch (e: Exception) {}
            p.setOnPreparedListener {
                // A stale player was already released by the call that replaced it.
                if (g != gen) return@setOnPreparedListener
                loading = false; durMs = it.duration
                // If speed cannot be set, playback goes on at normal speed.
                try { it.playbackParams = it.playbackParams.setSpeed(speed) } catch (e: Exception) {}
                if (!focused) focus()
                it.start(); playing = true
                QuranService.show(app)
                // سبق: جهّز الآية التالية في ذاكرة القرص إن لم تكن محمّلة
                val next = ayahs.getOrNull(pos + 1)
                // The return value is discarded; the call is made only so the next ayah is cached
                // before it is needed.
                if (next != null && !local(reciter, surah, next.n).exists()) DiskCache.pathOrUrl(url(reciter, surah, next.n))
            }
            p.setOnCompletionListener { if (g == gen) done() }
            // The first failure on an index schedules playIdxAfterDelay once; a second failure on
            // the same index shows the offline message. Returning true marks the error as handled.
            p.setOnErrorListener { _, _, _ ->
                if (g == gen && retried != pos) { retried = pos; appScope.launch { playIdxAfterDelay(g, pos) } }
                else if (g == gen) { loading = false; playing = false; err = "تعذر التشغيل. إن لم يكن هناك إنترنت فحمّل السورة للاستماع بدون إنترنت." }
                true
            }
            p.prepareAsync()
            QuranService.start(app)
        } catch (e: Exception) { loading = false; playing = false; err = "تعذر التشغيل: ${e.message}" }
    }

    /**
     * repeat 1 replays the same ayah; otherwise the next ayah plays. After the last ayah, repeat 2
     * wraps to index 0 and repeat 0 stops and refreshes the notification.
     */
    private fun done() {
        when {
            repeat == 1 -> playIdx(idx)
            idx + 1 < ayahs.size -> playIdx(idx + 1)
            repeat == 2 -> playIdx(0)
            else -> { playing = false; QuranService.show(app) }
        }
    }

    /**
     * Speed is applied again on resume because setSpeedTo changes the player only while it is
     * playing.
     */
    fun toggle() {
        val m = mp ?: return
        try {
            if (playing) { m.pause(); playing = false }
            else { if (!focused) focus(); m.start(); playing = true; m.playbackParams = m.playbackParams.setSpeed(speed) }
        } catch (e: Exception) {}
        QuranService.show(app)
    }

    fun pause() { try { if (playing) { mp?.pause(); playing = false; QuranService.show(app) } } catch (e: Exception) {} }
    fun next() { if (idx + 1 < ayahs.size) playIdx(idx + 1) }
    /**
     * More than 3 s in restarts the current ayah, otherwise the previous one plays: at idx 4 with
     * posMs 5000 it replays 4, and with 1000 it plays 3. At index 0 it restarts 0.
     */
    fun prev() { playIdx(if (posMs > 3000) idx else if (idx > 0) idx - 1 else 0) }
    /**
     * While paused, only speed is stored; it takes effect on resume or at the next prepare.
     */
    fun setSpeedTo(v: Float) { speed = v; try { mp?.let { if (playing) it.playbackParams = it.playbackParams.setSpeed(v) } } catch (e: Exception) {} }

    fun stopAll() {
        // Invalidates the listeners of the player released below.
        gen++
        try { mp?.release() } catch (e: Exception) {}
        mp = null; playing = false; loading = false; surah = 0; ayahs = emptyList()
        // Focus is given up only here; pause keeps it.
        if (focused) { (app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocus(afl); focused = false }
        QuranService.stop(app)
    }

    // — مساحة التحميلات التقريبية (مجموع أحجام ملفات القارئ) —
    suspend fun sizeOf(info: SurahInfo): Long = coroutineScope {
        val r = reciter
        // Files that do not exist have length 0, so only downloaded ayahs add to the total.
        withContext(Dispatchers.IO) { (1..info.count).sumOf { local(r, info.number, it).length() } }
    }

    // — التحميل للأوفلاين —
    var allRunning by mutableStateOf(false)
    var allPaused by mutableStateOf(false)

    val totalAyahs: Int
        get() {
            var t = 0
            for (s in surahs) t += s.count
            return if (t == 0) 6236 else t   // عدد آيات القرآن إن لم يُحمَّل الفهرس بعد
        }

    /**
     * Adds up have, which counts only the currently selected reciter.
     */
    val haveAll: Int
        get() = have.values.sum()

    // تنزيل آية واحدة إلى ملف مؤقت ثم نقله، مع التحقق من الحجم
    internal fun fetchAyah(r: Reciter, s: Int, n: Int): Boolean {
        val f = local(r, s, n)
        // An existing non-empty file counts as success without any network call.
        if (f.exists() && f.length() > 0) return true
        // Writing to a temporary file and renaming it means an unfinished download never appears
        // as the .mp3 that refreshHave and playIdx accept.
        val tmp = File(f.parentFile, f.name + ".tmp")
        return try {
            val len = Api.http.newCall(Request.Builder().url(url(r, s, n)).build()).execute().use { resp ->
                if (!resp.isSuccessful) throw Exception("http")
                // Without a Content-Length header this is -1 and the size check below is skipped.
                val len = resp.header("Content-Length")?.toLongOrNull() ?: -1L
                FileOutputStream(tmp).use { out -> resp.body.byteStream().copyTo(out) }
                len
            }
            if (len > 0 && tmp.length() != len) throw Exception("size")
            // The result of the rename is what the caller receives as success.
            tmp.renameTo(f)
        } catch (e: Exception) {
            // On any failure the partial file is removed.
            tmp.delete()
            false
        }
    }

    /**
     * Ignored while this surah is already in dl or while the download of all surahs runs. The
     * reciter is captured so a later switch does not change the target.
     */
    fun download(info: SurahInfo) {
        if (!dl.containsKey(info.number) && !allRunning) {
            val r = reciter
            cancelDl.remove(info.number)
            dl[info.number] = 0f
            appScope.launch { download(info, r) }
        }
    }

    /**
     * Sizes each surah in turn, one after another.
     */
    suspend fun sizeAll(): Long = coroutineScope {
        var total = 0L
        for (info in surahs) total += sizeOf(info)
        total
    }

    /**
     * Flags and err are reset before launching, and the reciter is captured at this moment.
     */
    fun downloadAll() {
        if (allRunning) return
        val r = reciter
        allRunning = true; allPaused = false; allStop = false; err = ""
        appScope.launch { downloadAll(r) }
    }

    /**
     * Only sets the flag; the running coroutine has to see it and stop.
     */
    fun pauseAll() { allStop = true }

    /**
     * allStop is set before the delete is launched, so the download of all surahs is told to stop.
     */
    fun deleteAll() {
        val r = reciter
        allStop = true
        appScope.launch { deleteAll(r) }
    }

    fun cancelDownload(s: Int) { cancelDl.add(s) }

    fun delete(info: SurahInfo) {
        val r = reciter
        appScope.launch { delete(info, r) }
    }

}
