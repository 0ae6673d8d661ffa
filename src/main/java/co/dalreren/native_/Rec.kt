/*
 * Records a recitation from the microphone, splits it into per-ayah timings and keeps it on the
 * phone. RecordTab runs three phases: setup, recording with optional taps at ayah or word
 * boundaries, and review. When recording ends, buildRec turns the PCM bytes and taps into per-ayah
 * durations and optional word offsets. The review screen can play the audio back, highlight the
 * word being heard, and shift ayah starts with nudge. Each recording is stored under filesDir/recs
 * as two files sharing an id, raw PCM in ".pcm" and metadata in ".json"; a LaunchedEffect rewrites
 * the JSON each time the current recording changes.
 */
package co.dalreren.native_

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaPlayer
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Wraps raw 16-bit mono PCM in a 44-byte RIFF/WAVE header so MediaPlayer can open it. All
 * multi-byte fields are written little-endian by the local i32/i16 helpers.
 */
fun wavBytes(pcm: ByteArray, rate: Int): ByteArray {
    val o = ByteArrayOutputStream()
    o.write("RIFF".toByteArray()); fun i32(v: Int) { o.write(v and 255); o.write((v shr 8) and 255); o.write((v shr 16) and 255); o.write((v shr 24) and 255) }
    fun i16(v: Int) { o.write(v and 255); o.write((v shr 8) and 255) }
    // The RIFF size counts everything after this field: the 36 remaining header bytes plus the
    // data.
    i32(36 + pcm.size); o.write("WAVEfmt ".toByteArray())
    // The fmt chunk is 16 bytes: PCM format 1, one channel, the sample rate, byte rate rate*2,
    // block align 2 and 16 bits per sample.
    i32(16); i16(1); i16(1); i32(rate); i32(rate * 2); i16(2); i16(16)
    o.write("data".toByteArray()); i32(pcm.size); o.write(pcm)
    return o.toByteArray()
}

/**
 * يبني التسجيل: أزمنة بدء كل آية + أوقات كل كلمة.
 */
fun buildRec(pcm: ByteArray, rate: Int, ayahs: List<Ayah>, mode: String,
             taps: List<Triple<Int, Int, Double>>, mix: Boolean): RecSource {
    // Length in seconds, assuming 2 bytes per sample; e.g. 320000 bytes at 16000 Hz gives 10.0 s.
    val total = pcm.size / (rate * 2.0)
    val n = ayahs.size
    val st = DoubleArray(n)
    var words: List<List<Double>?> = List(n) { null }
    when (mode) {
        // الآية والكلمة: من أوقات الضغط، وإلا توزيع متساوٍ. التلقائي: بأوزان الكلمات.
        "ayah" -> { st[0] = 0.0
            // A tap (i, -1, t) is added when the user moves on to ayah i, so its time becomes that
            // ayah's start. An ayah with no tap gets an even share; e.g. ayah 2 of 4 in 10 s
            // starts at 5.0.
            for (i in 1 until n) st[i] = taps.find { it.first == i }?.third ?: (i * total / n) }
        "word" -> { st[0] = 0.0
            val wl = ArrayList<List<Double>?>()
            for (i in 0 until n) {
                val wn = wordRanges(ayahs[i].text).size
                // In word mode, moving to a new ayah is recorded as word 0, so the tap (i, 0, t)
                // marks the ayah start.
                st[i] = if (i == 0) 0.0 else (taps.find { it.first == i && it.second == 0 }?.third ?: (i * total / n))
                // Word offsets are stored relative to the ayah start, and word 0 is always 0. A
                // word with no tap gets offset 0, and the map below clamps negative offsets to 0.
                val ws = List(wn) { w -> if (w == 0) 0.0 else (taps.find { it.first == i && it.second == w }?.third ?: st[i]) - st[i] }
                wl.add(ws.map { maxOf(0.0, it) })
            }
            words = wl }
        else -> { val ch = ayahs.map { maxOf(1.0, wordWeights(it.text).sum()) }; var acc = 0.0; val sum = ch.sum()
            for (i in 0 until n) { st[i] = total * acc / sum; acc += ch[i] } }
    }
    // Keeps starts increasing by at least 0.2 s, so no ayah gets a zero or negative span, even
    // when taps were missing or out of order.
    for (i in 1 until n) if (st[i] < st[i - 1] + 0.2) st[i] = st[i - 1] + 0.2
    // Each duration runs to the next start, and the last one runs to the end of the audio. Every
    // duration is floored at 0.2 s.
    val durs = (0 until n).map { val e = if (it + 1 < n) st[it + 1] else total; maxOf(0.2, e - st[it]) }
    return RecSource(pcm, rate, durs, words, mix, mode)
}

/** يحرّك بدء الآية i بمقدار delta ويُعيد حساب مدداتها */
fun RecSource.nudge(i: Int, delta: Double): RecSource {
    // Starts are rebuilt by summing durations, because RecSource keeps only durations.
    val total = pcm.size / (rate * 2.0)
    val starts = DoubleArray(durs.size); var a = 0.0
    for (k in durs.indices) { starts[k] = a; a += durs[k] }
    // The first ayah always starts at 0 and cannot move, and an out-of-range index returns the
    // source unchanged.
    if (i < 1 || i >= starts.size) return this
    // The new start must stay at least 0.3 s away from both neighbours. With starts 0, 4, 9 and a
    // total of 12, ayah 1 may move within [0.3, 8.7].
    val lo = starts[i - 1] + 0.3; val hi = (if (i + 1 < starts.size) starts[i + 1] else total) - 0.3
    if (hi < lo) return this
    // Continuing that example, a delta of -0.25 moves the start to 3.75, giving durations 3.75,
    // 5.25 and 3.
    starts[i] = (starts[i] + delta).coerceIn(lo, hi)
    val newDurs = durs.indices.map { val e = if (it + 1 < starts.size) starts[it + 1] else total; e - starts[it] }
    // Word offsets are relative to their ayah's start, so they move with it and are passed on
    // unchanged.
    return RecSource(pcm, rate, newDurs, wordStarts, mixReciter, mode)
}

/** يقطّع الصوت إلى مقطع لكل آية بحسب مددها */
fun RecSource.slices(): List<ByteArray> {
    // Cuts the PCM into one byte array per ayah, in the same order as durs.
    val out = ArrayList<ByteArray>()
    var b = 0
    durs.forEachIndexed { i, d ->
        val e = if (i == durs.size - 1) (pcm.size - b).coerceAtLeast(2) else (d * rate).toInt() * 2
        val eb = minOf(pcm.size, b + e)
        // Offsets are clamped to the array size, so once the audio runs out the remaining slices
        // are empty rather than throwing.
        out.add(pcm.copyOfRange(minOf(b, pcm.size), maxOf(eb, minOf(b, pcm.size))))
        b = eb
    }
    return out
}

/* ---------- واجهة التسجيل ---------- */
@Composable
fun RecordTab(st: StudioState, mp: Pl) {
    val ctx = LocalContext.current
    val sel = st.selected
    // Opens in review when a recording is already loaded.
    var phase by remember { mutableStateOf(if (st.rec != null) 2 else 0) } // 0 ضبط/1 تسجيل/2 مراجعة
    var mode by remember { mutableStateOf("ayah") }
    val recorder = remember { Recorder() }
    // Tap triples hold (ayah index, word index or -1 in ayah mode, seconds since recording began).
    val taps = remember { mutableStateListOf<Triple<Int, Int, Double>>() }   // (آية، كلمة، وقت)
    var ai by remember { mutableStateOf(0) }
    var wi by remember { mutableStateOf(0) }
    var tick by remember { mutableStateOf(0.0) }
    var msg by remember { mutableStateOf("") }
    // Loaded once; it is reloaded only after a save or delete.
    var saved by remember { mutableStateOf(listRecs(ctx)) }
    var delId by remember { mutableStateOf<String?>(null) }
    // مشغّل المعاينة وموضع التشغيل بالثواني
    var player by remember { mutableStateOf<android.media.MediaPlayer?>(null) }
    var ppos by remember { mutableStateOf(-1.0) }

    // Runs each time the recording object is replaced, for example by nudge or a mix change, and
    // saves its metadata under the current id. The name and creation time are kept from the saved
    // list when the id is found there.
    LaunchedEffect(st.rec) {
        // حفظ بيانات التسجيل الحالية في نفس ملفه — الصوت (pcm) لا يُكتب ثانيةً هنا.
        val id = st.recId; val r = st.rec
        if (id != null && r != null) runCatching {
            val meta = saved.find { it.id == id }
            writeRecMeta(ctx, id, r, st.recSurah, meta?.name ?: "", st.recAyahs, meta?.created ?: System.currentTimeMillis())
        }
    }
    val site = st.siteFontTf
    // Uses the site font when one is loaded, otherwise the bundled font at fontIdx.
    val fam = if (site != null) FontFamily(site) else FontFamily(Font(FONT_RES[st.fontIdx]))
    // When the tab leaves composition, any recording in progress is stopped, the preview player is
    // released and the phase resets to setup.
    DisposableEffect(Unit) { onDispose { try { recorder.stop() } catch (_: Exception) {}; player?.let{runCatching{it.release()}}; player = null; phase = 0 } }

    // Runs after the permission prompt. On a grant it repeats the same start sequence as the start
    // button.
    val permLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) { st.stop(mp); taps.clear(); ai = 0; wi = 0; msg = ""
            if (!recorder.start()) { msg = "تعذر تشغيل الميكروفون"; return@rememberLauncherForActivityResult }
            phase = 1 } else msg = "يلزم السماح باستخدام الميكروفون لتسجيل التلاوة" }

    // The effect restarts on every phase change. The loop reads the elapsed time every 100 ms only
    // while recording, and ends as soon as the phase changes.
    LaunchedEffect(phase) { while (phase == 1) { tick = recorder.elapsed; delay(100) } }

    Lbl("🎙 سجّل تلاوتك بصوتك")
    // Returning here skips all the phase sections and the saved list whenever no ayah is selected.
    if (sel.isEmpty()) { Text("اختر آية أو أكثر من تبويب «السورة» أولًا (حتى 30 آية).", color = dim); return }

    if (phase == 0) {
        Text("الآيات المختارة: ${sel.size} (سورة ${st.info?.name?.removePrefix("سُورَةُ ") ?: ""})", color = dim, fontSize = 13.sp)
        Text("طريقة المزامنة:", fontSize = 14.sp, modifier = Modifier.padding(top = 8.dp))
        for ((k, label) in listOf("ayah" to "اضغط «التالي» عند بداية كل آية", "word" to "اضغط عند كل كلمة (أدق، تظليل الكلمات يتبع ضغطك)", "auto" to "تلقائي بدون ضغط (تقريبي، يوزّع الوقت على الآيات)")) {
            Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                RadioButton(selected = mode == k, onClick = { mode = k })
                Text(label, fontSize = 13.sp)
            }
        }
        Button(onClick = {
            if (sel.size > 30) { msg = "الحد الأقصى 30 آية"; return@Button }
            if (ctx.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
                permLauncher.launch(Manifest.permission.RECORD_AUDIO)
            else { st.stop(mp); taps.clear(); ai = 0; wi = 0; msg = ""
                if (!recorder.start()) { msg = "تعذر تشغيل الميكروفون"; return@Button }
                phase = 1 } }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp)) {
            Text("▶ ابدأ التسجيل", fontSize = 15.sp)
        }
        Text("يُحفظ التسجيل تلقائيًا على هاتفك فقط داخل التطبيق ويبقى بعد إغلاقه، ولا يُرفع إلى أي مكان. يُستخدم في الفيديو عند التصدير. استخدم سماعة إن كنت تريد سماع القارئ أثناء التسجيل.",
            modifier = Modifier.padding(top = 6.dp), color = dim, fontSize = 11.sp)
    }

    if (phase == 1) {
        // Coerced so the index always stays within the selection.
        val cur = sel[ai.coerceIn(0, sel.size - 1)]
        val ranges = wordRanges(cur.text)
        val annotated = buildAnnotatedString {
            append(cur.text)
            // Highlights the word waiting for the next tap. addStyle's end is exclusive, hence
            // last + 1.
            if (mode == "word" && wi in ranges.indices) addStyle(SpanStyle(color = gold), ranges[wi].first, ranges[wi].last + 1)
        }
        Text("🔴 يسجّل… \u200E${fmt((tick * 1000).toInt())}   •   آية ${ai + 1} من ${sel.size}", color = red, fontSize = 13.sp)
        Card(Modifier.fillMaxWidth().padding(vertical = 8.dp), colors = CardDefaults.cardColors(containerColor = card)) {
            Text(annotated, modifier = Modifier.padding(16.dp).fillMaxWidth(), color = st.textColor,
                fontSize = 26.sp, fontFamily = fam, textAlign = TextAlign.Center, lineHeight = 46.sp)
        }
        // Outside word mode, every ayah counts as already at its last word.
        val lastWord = mode != "word" || wi >= ranges.size - 1
        // Tapping stays enabled until the last ayah is reached in ayah mode, or the last word of
        // the last ayah in word mode. Auto mode never taps.
        val canTap = when (mode) { "ayah" -> ai < sel.size - 1; "word" -> ai < sel.size - 1 || !lastWord; else -> false }
        // The index moves first and the tap is stored afterwards, so each tap records when the new
        // ayah or word began.
        if (mode != "auto") Button(enabled = canTap, onClick = {
            val t = recorder.elapsed
            if (mode == "ayah") { ai++; taps.add(Triple(ai, -1, t)) }
            else { if (wi < ranges.size - 1) wi++ else { ai++; wi = 0 }; taps.add(Triple(ai, wi, t)) }
        }, modifier = Modifier.fillMaxWidth().height(64.dp)) {
            Text(if (mode == "ayah") "الآية التالية ▶" else "الكلمة التالية ▶", fontSize = 18.sp)
        }
        // Stops the recorder and turns the bytes and taps into a RecSource.
        OutlinedButton(onClick = {
            val bytes = recorder.stop()
            if (bytes.size < 8000) { msg = "التسجيل قصير جدًا"; phase = 0; return@OutlinedButton }
            // التسجيل الجزئي: تُقتصر الآيات على ما سُجّل فقط
            val recAyahs = if (mode == "auto") sel else sel.take((ai + 1).coerceIn(1, sel.size))
            if (recAyahs.size < sel.size) {
                // Narrows the selection to the recorded ayahs so the review and export match the
                // recording.
                st.range = "range"; st.from = recAyahs.first().n; st.to = recAyahs.last().n
                msg = "سجّلت ${recAyahs.size} من ${sel.size} آية، فضبطت اختيار الآيات على الآيات التي سجّلتها."
            }
            val source = buildRec(bytes, recorder.rate, recAyahs, mode, taps.toList(), st.recMix)
            st.rec = source
            st.recSurah = st.surah
            st.recAyahs = recAyahs.map { it.n }
            st.useRec = true
            // حفظ تلقائي على الهاتف
            runCatching { val nm = (st.info?.name?.removePrefix("سُورَةُ ") ?: "") + " " + recAyahs.first().n + (if (recAyahs.size > 1) "-" + recAyahs.last().n else "")
                st.recId = saveRec(ctx, source, st.surah, nm.trim(), recAyahs.map { it.n })
                // A save failure only shows a message. The recording stays loaded, and the next
                // line still opens the review.
                saved = listRecs(ctx) }.onFailure { msg = "تعذر حفظ التسجيل على الهاتف: ${it.message}" }
            phase = 2
        }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp)) { Text("إنهاء وتحليل ✓") }
    }

    val r = st.rec
    if (phase == 2 && r != null) {
        Text("تم التسجيل: \u200E${fmt((r.durs.sum() * 1000).toInt())} • " +
             (when (r.mode) { "ayah" -> "مزامنة بالآية"; "word" -> "مزامنة بالكلمة"; else -> "مزامنة تلقائية" }) +
             " • ${r.durs.size} آية", color = dim, fontSize = 13.sp)
        // Compares ayah numbers in order as well as the surah.
        val mismatch = st.recAyahs != sel.map { it.n } || st.recSurah != st.surah
        if (mismatch) Text("الآيات المختارة الآن تختلف عن آيات التسجيل. اختر نفس الآيات لاستخدامه في التصدير.", color = Color(0xFFFFB74D), fontSize = 12.sp)
        // تشغيل معاينة على الهاتف
        Row(Modifier.fillMaxWidth().padding(top=8.dp), horizontalArrangement=Arrangement.spacedBy(8.dp), verticalAlignment=Alignment.Top) {
            // Acts as a toggle: it releases a playing preview, or writes the PCM as a WAV file in
            // the cache and plays it.
            Button(onClick = { if (player != null) { runCatching { player?.release() }; player = null; ppos = -1.0 } else runCatching {
                val f = java.io.File(ctx.cacheDir, "rec_preview.wav"); f.writeBytes(wavBytes(r.pcm, r.rate))
                player = android.media.MediaPlayer().apply { setDataSource(f.absolutePath); prepare()
                    // On completion the player releases itself and clears its state, which ends
                    // the polling loop below.
                    setOnCompletionListener { try{it.release()}catch(_:Exception){}; player = null; ppos = -1.0 }; start() }
                ppos = 0.0 }.onFailure { msg = "تعذر التشغيل: ${it.message}" } },
                modifier = Modifier.weight(1f).height(44.dp)) { Text(if (player != null) "■ إيقاف" else "▶ استماع") }
            // Clears the loaded recording and returns to setup. The saved files stay on disk.
            OutlinedButton(onClick = { runCatching { player?.release() }; player = null; ppos = -1.0; st.rec = null; st.useRec = false; phase = 0 },
                modifier = Modifier.weight(1f).height(44.dp)) { Text("↻ أعد التسجيل") }
        }
        // إبراز الكلمة الجارية أثناء المعاينة
        LaunchedEffect(player) { while (player != null) { ppos = runCatching { player!!.currentPosition / 1000.0 }.getOrDefault(-1.0); delay(80) } }
        // Highlighting needs exactly one duration per selected ayah.
        if (ppos >= 0 && sel.size == r.durs.size) {
            // الآية الجارية والزمن داخلها → الكلمة الجارية.
            var acc = 0.0; var ji = 0
            // Picks the last ayah whose cumulative start is at or before the position. With durs
            // 3, 4, 5 at 5.2 s this gives ayah index 1 and 2.2 s into it.
            for (k in r.durs.indices) { if (ppos >= acc) ji = k; acc += r.durs[k] }
            val into = ppos - r.durs.take(ji).sum()
            val jAyah = sel[ji]; val jRanges = wordRanges(jAyah.text)
            // الكلمة الجارية: من أوقات الكلمات المسجّلة إن وُجدت، وإلا التقطيع التقريبي.
            val wIdx = r.wordStarts.getOrNull(ji)?.let { st ->
                (st.indices.lastOrNull { it==0 || into >= st[it] } ?: 0) }
                ?: wordIndexAt(jAyah.text, into, r.durs[ji])
            val ann = buildAnnotatedString {
                append(jAyah.text)
                if (wIdx>=0 && wIdx<jRanges.size) addStyle(SpanStyle(color=gold), jRanges[wIdx].first, jRanges[wIdx].last+1)
            }
            Card(Modifier.fillMaxWidth().padding(top=8.dp), colors = CardDefaults.cardColors(containerColor=card)) {
                Text(ann, modifier=Modifier.padding(14.dp).fillMaxWidth(), color=st.textColor, fontSize=22.sp,
                    fontFamily=fam, textAlign=TextAlign.Center, lineHeight=40.sp)
            }
        }
        // Start adjustment is offered only while the selection matches the recording's ayahs.
        if (st.recAyahs == sel.map { it.n } && sel.size == r.durs.size) {
            Text("ضبط بداية كل آية (اضغط ± ثم استمع):", modifier = Modifier.padding(top = 8.dp), fontSize = 13.sp)
            var t = 0.0
            r.durs.forEachIndexed { i, d ->
            val start = t; t += d
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                val n = sel[i].n
                Text("آية $n  •  بداية \u200E${fmt((start * 1000).toInt())}  •  مدة \u200E${"%.1f".format(Locale.US, d)}ث", modifier = Modifier.weight(1f),
                    color = if (d < 0.8) Color(0xFFFFB74D) else Color.Unspecified, fontSize = 12.sp)
                // The first ayah gets no buttons, because nudge never moves index 0.
                if (i > 0) {
                    OutlinedButton(onClick = { st.rec = st.rec?.nudge(i, -0.25) }, modifier = Modifier.width(52.dp).height(36.dp), contentPadding = PaddingValues(0.dp)) { Text("−") }
                    Spacer(Modifier.width(4.dp))
                    OutlinedButton(onClick = { st.rec = st.rec?.nudge(i, +0.25) }, modifier = Modifier.width(52.dp).height(36.dp), contentPadding = PaddingValues(0.dp)) { Text("+") }
                }
            } } }
        Row(verticalAlignment=Alignment.CenterVertically, modifier=Modifier.fillMaxWidth().padding(top=8.dp)) {
            Text("استخدام تلاوتي في الفيديو", modifier=Modifier.weight(1f))
            Switch(checked = st.useRec, onCheckedChange = { st.useRec = it })
        }
        Text("الصوت في الفيديو:", modifier=Modifier.padding(top=4.dp), fontSize=13.sp)
        Row(Modifier.fillMaxWidth(), horizontalArrangement=Arrangement.spacedBy(6.dp), verticalAlignment=Alignment.Top) {
            // Rebuilds the source with the new mix flag, which also triggers the metadata save
            // above.
            FilterChip(selected = !st.recMix, onClick = { st.recMix = false; st.rec = st.rec?.let { RecSource(it.pcm, it.rate, it.durs, it.wordStarts, false, it.mode) } },
                label = { Text("صوتي وحده", maxLines=2) }, modifier=Modifier.weight(1f))
            FilterChip(selected = st.recMix, onClick = { st.recMix = true; st.rec = st.rec?.let { RecSource(it.pcm, it.rate, it.durs, it.wordStarts, true, it.mode) } },
                label = { Text("صوتي فوق صوت القارئ", maxLines=2) }, modifier=Modifier.weight(1f))
        }
        if (st.recMix) Text("القارئ ”${st.reciter.name}“ يُسمع بصوت منخفض تحت صوتك من بداية كل آية. يُفضَّل أن تقرأ بسرعة قريبة منه.",
            color=dim, fontSize=11.sp)
    }

    // Hidden while recording so a saved recording cannot be loaded in the middle of a take.
    if (phase != 1 && saved.isNotEmpty()) {
        Lbl("تسجيلاتي المحفوظة (${saved.size})")
        saved.forEach { sv ->
            Card(Modifier.fillMaxWidth().padding(vertical = 3.dp), colors = CardDefaults.cardColors(containerColor = card),
                border = if (st.recId == sv.id) BorderStroke(1.dp, gold) else null) {
                Row(Modifier.padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(sv.name.ifBlank { "تسجيل" }, fontSize = 14.sp)
                        Text("\u200E${fmt((sv.seconds * 1000).toInt())} • ${sv.ayahs.size} آية • \u200E${SimpleDateFormat("d/M HH:mm", Locale.US).format(Date(sv.created))}",
                            color = dim, fontSize = 11.sp)
                    }
                    OutlinedButton(onClick = {
                        val loaded = loadRec(ctx, sv.id) ?: run { msg = "تعذر تحميل التسجيل المحفوظ"; return@OutlinedButton }
                        runCatching { player?.release() }; player = null; ppos = -1.0
                        st.rec = loaded
                        st.recMix = loaded.mixReciter
                        st.recSurah = sv.surah; st.recAyahs = sv.ayahs; st.recId = sv.id; st.useRec = true; phase = 2
                    }, contentPadding = PaddingValues(horizontal = 12.dp), modifier = Modifier.height(40.dp)) {
                        Text("استخدام")
                    }
                    Spacer(Modifier.width(6.dp))
                    OutlinedButton(onClick = { delId = sv.id }, contentPadding = PaddingValues(horizontal = 12.dp), modifier = Modifier.height(40.dp)) {
                        Icon(Icons.Default.Delete, "حذف التسجيل")
                    }
                } } } }
    if (delId != null) AlertDialog(onDismissRequest = { delId = null },
        confirmButton = { TextButton(onClick = {
            val id = delId!!
            delRec(ctx, id)
            if (st.recId == id) { st.rec = null; st.recId = null; st.useRec = false; phase = 0 }
            saved = listRecs(ctx); delId = null }) { Text("حذف") } },
        dismissButton = { TextButton(onClick = { delId = null }) { Text("إلغاء") } },
        title = { Text("حذف هذا التسجيل؟") }, text = { Text("سيُحذف نهائيًا من هاتفك.") })
    if (msg.isNotEmpty()) Text(msg, modifier = Modifier.padding(top = 6.dp), color = red, fontSize = 13.sp)
}

/**
 * Creates the folder on every call if it is missing.
 */
private fun recDir(ctx: Context): File {
    val dir = File(ctx.filesDir, "recs")
    dir.mkdirs()
    return dir
}

/** يكتب بيانات التسجيل (json) بجوار ملف صوته */
fun writeRecMeta(ctx: Context, id: String, r: RecSource, surah: Int, name: String, ayahs: List<Int>, created: Long) {
    val o = JSONObject().put("rate", r.rate).put("mix", r.mixReciter).put("mode", r.mode).put("surah", surah)
        .put("name", name).put("created", created).put("durs", JSONArray(r.durs)).put("ayahs", JSONArray(ayahs))
        .put("words", JSONArray(r.wordStarts.map { if (it == null) JSONObject.NULL else JSONArray(it) }))
    File(recDir(ctx), "$id.json").writeText(o.toString())
}

fun saveRec(ctx: Context, r: RecSource, surah: Int, name: String, ayahs: List<Int>): String {
    // The id comes from the current time in milliseconds, and the same id names both files.
    val id = "r" + System.currentTimeMillis()
    // The PCM is written before the metadata, so the pair is complete before the ".json" that
    // listRecs looks for exists.
    File(recDir(ctx), "$id.pcm").writeBytes(r.pcm)
    writeRecMeta(ctx, id, r, surah, name, ayahs, System.currentTimeMillis())
    return id
}

/** التسجيلات المحفوظة التي لها ملف بيانات وملف صوت، الأحدث أولاً */
fun listRecs(ctx: Context): List<SavedRec> =
    (recDir(ctx).listFiles() ?: emptyArray<File>())
        .filter { it.name.endsWith(".json") && File(it.parentFile, it.name.removeSuffix(".json") + ".pcm").exists() }
        .mapNotNull { f -> try {
            val o = JSONObject(f.readText())
            val durs = o.getJSONArray("durs"); val ay = o.getJSONArray("ayahs")
            // The seconds shown for a recording are the sum of its stored durations.
            SavedRec(f.name.removeSuffix(".json"), o.getInt("surah"), o.optString("name"),
                (0 until ay.length()).map { ay.getInt(it) }, o.optLong("created"),
                (0 until durs.length()).sumOf { durs.getDouble(it) }, o.optString("mode"))
        } catch (e: Exception) { null } }
        .sortedByDescending { it.created }

/**
 * Any read or parse failure returns null, and RecordTab reports that as a load error.
 */
fun loadRec(ctx: Context, id: String): RecSource? = try {
    val o = JSONObject(File(recDir(ctx), "$id.json").readText())
    val durs = o.getJSONArray("durs"); val words = o.getJSONArray("words")
    val pcm = File(recDir(ctx), "$id.pcm").readBytes()
    RecSource(pcm, o.getInt("rate"), (0 until durs.length()).map { durs.getDouble(it) },
        (0 until words.length()).map { i -> words.optJSONArray(i)?.let { a -> (0 until a.length()).map { a.getDouble(it) } } },
        o.optBoolean("mix"), o.optString("mode"))
} catch (e: Exception) { null }

/**
 * Deletes both files of the id and ignores whether each delete succeeded.
 */
fun delRec(ctx: Context, id: String) {
    File(recDir(ctx), "$id.json").delete()
    File(recDir(ctx), "$id.pcm").delete()
}
