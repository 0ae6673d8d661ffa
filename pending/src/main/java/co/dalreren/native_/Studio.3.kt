package co.dalreren.native_

import android.graphics.Typeface
import android.os.SystemClock
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

var pendingSettings: JSONObject? = null
var studioState: StudioState? = null
val Dim = Color(0xFF9AB8A8)

@Composable
fun Studio() {
    // State lives in the top-level studioState, so edits survive Studio leaving composition and
    // are picked up again on return. Pending settings are applied at most once here: if loading
    // them throws, the error is swallowed and the studio keeps its current values.
    val st = remember {
        (studioState ?: StudioState().also { studioState = it }).also { s ->
            // إعدادات معلّقة: تُطبَّق ما لم يكن تصدير جارياً، وتُمسَح في كل حال
            pendingSettings?.let { site ->
                if (!s.exporting) try { loadSite(s, site) } catch (e: Exception) {}
                // This is cleared even when an export is running, so those settings are dropped
                // rather than applied later.
                pendingSettings = null
            }
        }
    }
    val sc = rememberCoroutineScope()
    val mp = remember { Pl() }
    // The player is released when Studio leaves composition. Later calls on mp would use a
    // released player.
    DisposableEffect(Unit) { onDispose { mp.release() } }
    val ctxA = LocalContext.current
    // معاينة الصوت المحيط أثناء التشغيل، وإيقافها عند التوقف أو اختيار الصمت
    LaunchedEffect(st.playing, st.ambient, st.ambVol) {
        if (!st.playing || st.ambient == "silence") AmbPrev.stop() else {
            // Any change to playing, ambient or ambVol restarts this effect and cancels the wait.
            // Quick slider moves therefore start playback only once, 250 ms after the last change.
            delay(250)
            try {
                withContext(Dispatchers.IO) { AmbPrev.play(ctxA, st.ambient, st.ambVol) }
            } catch (e: Exception) {}
        }
    }

    // كل تحميل شبكة في طبقة حماية مستقلة — فشل جزء لا يُسقط آخر
    LaunchedEffect(Unit) {
        try {
            st.surahs = org.json.JSONObject(Api.ext("https://api.alquran.cloud/v1/surah") as String)
                .getJSONArray("data").let { a -> (0 until a.length()).map { a.getJSONObject(it).let { s -> SurahInfo(s.getInt("number"), s.getString("name"), s.getString("englishName"), s.getInt("numberOfAyahs"), s.getString("revelationType")) } } }
        } catch (e: Exception) {}
        try {
            // Signed-in users also get their own non-public assets. Guests get public ones only.
            val rFilter = if (Api.uid != null) "&or=(is_public.eq.true,user_id.eq.${Api.uid})" else "&is_public=eq.true"
            val imgA = Api.get("assets?select=id,path,required_feature&kind=eq.background_image$rFilter&order=created_at.desc&limit=300") as org.json.JSONArray
            val imgs = (0 until imgA.length()).map { i -> imgA.getJSONObject(i).let { a ->
                val p = a.getString("path"); Plan.assetId[p] = a.optString("id")
                // A JSON null can come back from optString as the text "null", so that text counts
                // as no requirement.
                a.optString("required_feature").let { r -> if (r.isNullOrBlank() || r == "null") null else r }
                    ?.let { r -> Plan.req[p] = r }
                p } }
            st.bgImages = imgs
        } catch (e: Exception) {}
        try {
            val rFilter = if (Api.uid != null) "&or=(is_public.eq.true,user_id.eq.${Api.uid})" else "&is_public=eq.true"
            val vA = Api.get("assets?select=id,path,title,required_feature&kind=eq.background_video$rFilter&order=created_at.desc&limit=100") as org.json.JSONArray
            val db = (0 until vA.length()).map { i -> vA.getJSONObject(i).let { a ->
                val p = a.getString("path"); Plan.assetId[p] = a.optString("id")
                a.optString("required_feature").let { r -> if (r.isNullOrBlank() || r == "null") null else r }
                    ?.let { r -> Plan.req[a.getString("path")] = r }
                Triple(a.optString("title").ifBlank { "فيديو خلفية" }, a.getString("path"), null) } }
            // فيديوهات مدمجة تتطلب الباقة المميزة، وتُضاف ما لم ترد في قائمة الخادم
            val builtins = listOf(
                Triple("فيديو أمواج البحر الساكنة", "https://vjs.zencdn.net/v/oceans.mp4",
                    "https://images.unsplash.com/photo-1507525428034-b723cf961d3e?auto=format&fit=crop&w=300&q=70"),
                Triple("فيديو تفتح الزهور والطبيعة", "https://interactive-examples.mdn.mozilla.net/media/cc0-videos/flower.mp4",
                    "https://images.unsplash.com/photo-1490750967868-88aa4486c946?auto=format&fit=crop&w=300&q=70")
            )
            // This runs after the server loop, so a built-in path that the server also lists still
            // ends up requiring premium_backgrounds.
            builtins.forEach { b -> Plan.req[b.second] = "premium_backgrounds" }
            // Server items come first, and a built-in is appended only when its path is absent
            // from them. Server items carry a null thumbnail.
            st.bgVidItems = db + builtins.filter { b -> db.none { it.second == b.second } }
            st.bgVideos = st.bgVidItems.map { it.second }
        } catch (e: Exception) {}
        // This runs even when both asset loads failed, so bgLoading never stays true.
        Plan.refresh()
        st.bgLoading = false
    }
    // تحميل خط الموقع عند تغيّره بمهلة 60 ثانية، وإسقاطه عند غيابه أو فشل التحميل
    LaunchedEffect(st.siteFont) { st.siteFontTf = st.siteFont?.let { f -> try { boundedIO(60_000L) { Typeface.create(f, Typeface.NORMAL) } } catch (e: Exception) { null } } }
    LaunchedEffect(st.surah, st.transLang, st.showTrans) {
        // When translation is hidden, nothing is fetched and the previous transTexts are kept.
        if (!st.showTrans) { return@LaunchedEffect }
        st.transTexts = emptyList()
        try {
            val s = Api.ext("https://api.alquran.cloud/v1/surah/${st.surah}/editions/${st.transLang}") as String
            val a = org.json.JSONObject(s).getJSONArray("data").getJSONObject(0).getJSONArray("ayahs")
            st.transTexts = (0 until a.length()).map { a.getJSONObject(it).getString("text") }
        } catch (e: Exception) {}
    }
    // خريطة مقاطع القارئ لهذه السورة
    LaunchedEffect(st.surah, st.reciter) {
        // Cleared first so the old reciter's or surah's map is never used with the new audio. On
        // failure it stays null.
        st.segMap = null
        runCatching { st.segMap = QPlayer.loadSegMap(st.reciter.folder, st.surah) }
    }
    // تحميل آيات السورة
    LaunchedEffect(st.surah) {
        // Verses are emptied and playback stopped before the fetch, so the old surah is not played
        // against the new one.
        st.ayahs = emptyList(); stop(st, mp)
        try {
            val s = Api.ext("https://api.alquran.cloud/v1/surah/${st.surah}/quran-uthmani") as String
            val a = org.json.JSONObject(s).getJSONObject("data").getJSONArray("ayahs")
            st.ayahs = (0 until a.length()).map { i ->
                val o = a.getJSONObject(i); var t = o.getString("text")
                // حذف البسملة (أول أربع كلمات) الملتصقة بأول آية، عدا الفاتحة والتوبة
                if (o.getInt("numberInSurah") == 1 && st.surah != 1 && st.surah != 9) { val p = t.split(" "); if (p.size > 4) t = p.drop(4).joinToString(" ") }
                Ayah(o.getInt("numberInSurah"), t)
            }
            // Each new surah starts at verse 1. A pending range applies only when pendTo > 0 and
            // is then zeroed, so it is used once.
            st.from = 1; st.to = 1; st.current = 0
            // مدى معلّق: يُطبَّق بعد تحميل الآيات
            if (st.pendTo > 0) { st.range = "range"; st.from = st.pendFrom; st.to = st.pendTo; st.pendFrom = 0; st.pendTo = 0 }
        } catch (e: Exception) {}
    }

    // عدّاد زمني أثناء التشغيل
    LaunchedEffect(st.playing) {
        while (st.playing) {
            try { st.pos = mp.currentPosition; st.dur = mp.duration } catch (e: Exception) {}
            // This polls about 25 times a second. Player errors are ignored and the last values
            // are kept.
            delay(40)
        }
    }

    // سجلّ تراجع/إعادة بلقطات من حالة الاستوديو (يُتجاهل ما تُحدثه الاستعادة نفسها)
    val hist = remember { mutableStateListOf<String>() }
    val hi = remember { mutableStateOf(-1) }
    val ignoreUntil = remember { mutableStateOf(0L) }
    LaunchedEffect(Unit) {
        snapshotFlow { snapDo(st) }.collectLatest { s ->
            if (SystemClock.elapsedRealtime() < ignoreUntil.value) return@collectLatest
            // A new edit after undo drops the redo branch. Example: with 5 entries and hi = 2,
            // entries 3 and 4 are removed.
            while (hi.value + 1 < hist.size) hist.removeAt(hist.size - 1)
            // An identical consecutive snapshot is not stored twice.
            if (hist.lastOrNull() == s) return@collectLatest
            hist.add(s); hi.value = hist.size - 1
        }
    }

    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp, 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("استوديو آية ريلز", color = Dim, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // Undo needs an earlier entry. Both buttons are disabled while exporting.
            TextButton(onClick = { studioRestoreAt(hist, st, mp, ignoreUntil, hi, hi.value - 1) }, enabled = hi.value > 0 && !st.exporting) { Text("<") }
            TextButton(onClick = { studioRestoreAt(hist, st, mp, ignoreUntil, hi, hi.value + 1) }, enabled = hi.value >= 0 && hi.value < hist.size - 1 && !st.exporting) { Text(">") }
            Spacer(Modifier.width(6.dp))
            Text("الاستوديو", color = gold, fontSize = 22.sp)
        }
        Spacer(Modifier.height(8.dp))
        Preview(st)
        Spacer(Modifier.height(10.dp))
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) {
            Column(Modifier.padding(10.dp)) {
                Text("موجة صوت الآية الحالية (اضغط للتقديم)", color = Dim, fontSize = 11.sp)
                Spacer(Modifier.height(4.dp))
                WaveLane(st, mp)
            }
        }
        Spacer(Modifier.height(10.dp))
        Player(st, mp)
        Spacer(Modifier.height(10.dp))
        val ctx = LocalContext.current
        Button(onClick = {
            val sel = st.selected
            if (sel.isEmpty()) { st.expMsg = "اختر آية أولًا (الآيات ما زالت تُحمَّل)"; return@Button }
            if (sel.size > 30) { st.expMsg = "الحد الأقصى 30 آية في الفيديو الواحد"; return@Button }
            stop(st, mp)
            st.exporting = true; st.expStart = SystemClock.elapsedRealtime(); st.expUri = null; st.expPct = 0f; st.expMsg = "جارٍ التحقق من رصيد الفيديوهات…"
            co.dalreren.native_.EXPORT_CANCEL = false
            ExportService.start(ctx)
            st.expJob = appScope.launch { exportVideo(sel, ctx, st) }
        }, enabled = !st.exporting, modifier = Modifier.fillMaxWidth().height(48.dp)) {
            Text(if (st.exporting) "جارٍ التصدير…" else "إنشاء الفيديو (MP4)")
        }
        // ساعة تُحدَّث كل نصف ثانية لعرض الزمن المنقضي والمتبقي
        if (st.exporting) {
            // The block leaves composition when exporting ends, so this clock and its loop are
            // recreated for every export.
            val nowT = remember { mutableStateOf(SystemClock.elapsedRealtime()) }
            LaunchedEffect(Unit) { while (true) { nowT.value = SystemClock.elapsedRealtime(); delay(500) } }
            val el = (nowT.value - st.expStart) / 1000.0
            val pc = st.expPct.coerceIn(0f, 1f)
            // التقدير يُخفى تحت 12% وفي أول 3 ثوانٍ
            val eta = if (pc > 0.12f && el > 3.0) (el * (1f - pc) / pc).toInt() else -1
            Card(Modifier.fillMaxWidth().padding(top = 8.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                Column(Modifier.padding(14.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The left-to-right mark keeps the number and % in order inside
                        // right-to-left text.
                        Text("\u200e${(pc * 100).toInt()}%", color = gold, fontSize = 28.sp)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            Text(st.expMsg, fontSize = 13.sp)
                            Text("\u200eمضى ${mmss(el.toInt())}" + if (eta >= 0) " • المتبقي تقريبًا ${mmss(eta)}" else " • جارٍ تقدير الوقت المتبقي…", color = Dim, fontSize = 12.sp)
                        }
                    }
                    LinearProgressIndicator(progress = pc, modifier = Modifier.fillMaxWidth().padding(top = 10.dp), color = gold)
                    val confirmCancel = remember { mutableStateOf(false) }
                    OutlinedButton(onClick = { confirmCancel.value = true }, modifier = Modifier.fillMaxWidth().padding(top = 10.dp).height(44.dp)) { Text("إلغاء التصدير") }
                    if (confirmCancel.value) AlertDialog(onDismissRequest = { confirmCancel.value = false },
                        title = { Text("إلغاء التصدير؟") }, text = { Text("سيتوقف العمل وتُحذف الأجزاء المؤقتة، ولن يُخصم رصيد فيديو.") },
                        confirmButton = { TextButton(onClick = { confirmCancel.value = false; ExportService.cancel(ctx); st.expMsg = "تم إلغاء التصدير" }) { Text("إلغاء التصدير") } },
                        dismissButton = { TextButton(onClick = { confirmCancel.value = false }) { Text("متابعة") } }
                    )
                }
            }
        }
        // Messages starting with "فشل" are shown in red. No message shows while exporting.
        if (!st.exporting && st.expMsg.isNotEmpty()) Text(st.expMsg, modifier = Modifier.padding(top = 10.dp), color = if (st.expMsg.startsWith("فشل")) Color(0xFFFF8A80) else Dim, fontSize = 13.sp)
        if (st.expUri != null) {
            Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                OutlinedButton(onClick = {
                    ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW).setDataAndType(st.expUri, "video/mp4").addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }, modifier = Modifier.weight(1f)) { Text("تشغيل") }
                OutlinedButton(onClick = {
                    ctx.startActivity(android.content.Intent.createChooser(android.content.Intent(android.content.Intent.ACTION_SEND).setType("video/mp4").putExtra(android.content.Intent.EXTRA_STREAM, st.expUri).addFlags(android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION), "مشاركة"))
                }, modifier = Modifier.weight(1f)) { Text("مشاركة") }
            }
            // مشاركة مباشرة لكل تطبيق على حدة
            val shareApps = listOf("واتساب" to "com.whatsapp", "تيك توك" to "com.zhiliaoapp.musically",
                "فيسبوك" to "com.facebook.katana", "إنستغرام" to "com.instagram.android")
            shareApps.chunked(2).forEach { row ->
                Row(Modifier.fillMaxWidth().padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // These buttons exist only while expUri is non-null. The lambda reads it when
                    // clicked.
                    row.forEach { (n, pk) -> OutlinedButton(onClick = { shareToApp(ctx, st.expUri!!, pk, n) }, modifier = Modifier.weight(1f).height(44.dp)) { Text(n) } }
                }
            }
        }
        // إرسال إلى تيليجرام — يظهر بعد تجهيز الفيديو للمستخدم المسجّل
        if (st.expUri != null && Api.token != null) {
            // This state is remembered inside the block, so it resets when the block leaves
            // composition, for example on sign-out.
            val tgBusy = remember { mutableStateOf(false) }
            val tgPct = remember { mutableStateOf(0) }
            val tgStage = remember { mutableStateOf("") }
            val tgOk = remember { mutableStateOf<Boolean?>(null) }
            val tgMsg = remember { mutableStateOf("") }
            OutlinedButton(onClick = {
                tgBusy.value = true; tgOk.value = null; tgPct.value = 0; tgStage.value = "بدء"
                sc.launch {
                    // Any exception counts as a failed send. sc is bound to Studio, so leaving the
                    // screen cancels the send.
                    runCatching {
                        sendToTelegram(ctx, st) { pct, stage -> tgPct.value = pct; tgStage.value = stage }
                    }.getOrDefault(false).let { tgOk.value = it; tgMsg.value = if (it) "تم إرسال الفيديو إلى قناة تيليجرام" else "تعذّر الإرسال — تحقق من الاتصال وإعداد تيليجرام في لوحة المدير" }
                    // This runs after success or failure, which re-enables the button.
                    tgBusy.value = false; tgStage.value = ""
                }
            }, enabled = !tgBusy.value, modifier = Modifier.fillMaxWidth().padding(top = 10.dp).height(44.dp)) {
                Text(if (tgOk.value == false) "إعادة المحاولة: إرسال إلى Telegram" else "إرسال إلى Telegram")
            }
            if (tgBusy.value) {
                Text("\u200e${tgPct.value}% • ${tgStage.value}", modifier = Modifier.padding(top = 4.dp), color = Dim, fontSize = 12.sp)
                LinearProgressIndicator(progress = tgPct.value / 100f, modifier = Modifier.fillMaxWidth().padding(top = 4.dp), color = gold)
            }
            if (!tgBusy.value && tgOk.value != null) Text(if (tgOk.value == true) "✅ ${tgMsg.value}" else "❌ ${tgMsg.value}", modifier = Modifier.padding(top = 4.dp), color = Color(if (tgOk.value == true) 0xFF9FE3B8 else 0xFFFF8A80), fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
        val tab = remember { mutableStateOf(0) }
        val names = listOf("السورة", "القارئ", "الخلفية", "الخط", "العرض", "القوالب", "مشاريعي", "أفكار ✨", "Pixabay", "تلاوتي 🎙")
        ScrollableTabRow(selectedTabIndex = tab.value, containerColor = bg, edgePadding = 0.dp) {
            names.forEachIndexed { i, n -> Tab(selected = tab.value == i, onClick = { tab.value = i }, text = { Text(n) }) }
        }
        Spacer(Modifier.height(10.dp))
        // انتقال متلاشٍ بين التبويبات
        Crossfade(targetState = tab.value, animationSpec = tween(200), label = "stab") { t ->
            Column {
                when (t) {
                    // This order must match names. Any index of 9 or more shows RecordTab.
                    0 -> SurahTab(st, mp); 1 -> ReciterTab(st, mp); 2 -> BgTab(st); 3 -> FontTab(st)
                    4 -> DisplayTab(st); 5 -> TemplateTab(st); 6 -> ProjectsTab(st)
                    7 -> IdeasTab(st); 8 -> PixabayTab(st); else -> RecordTab(st, mp)
                }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}
