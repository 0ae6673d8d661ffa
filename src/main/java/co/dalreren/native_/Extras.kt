/*
 * Holds the studio's side features: topic-based verse ideas, Pixabay background search, sending a
 * video to Telegram, a gratitude card image, and direct sharing to an app. IdeasTab and PixabayTab
 * keep their query state in local Compose state and write the user's final choice into the shared
 * StudioState. PixabayTab sets st.bgUrl and clears st.bgVid, and IdeasTab hands the chosen
 * suggestion to SelectSuggestionAction. sendToTelegram uploads the bytes first and then calls a
 * server function with the same storage path, so those two steps must stay in that order.
 * drawGratitude renders a fixed-size bitmap from GRAT_MSGS and GRAT_THEMES, which GratitudeDialog
 * previews and passes on for sharing.
 */
package co.dalreren.native_

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import android.net.Uri
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.widget.Toast
import androidx.compose.foundation.*
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.res.ResourcesCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.util.UUID

/**
 * Shown both when fetch is blocked and when a thumbnail is tapped while the plan is locked.
 */
const val PIX_LOCK_MSG = "صور Pixabay متاحة من باقة Pro فما فوق (Pro وCreator). رقّ باقتك لاستخدامها."

/**
 * Each pair is the category value sent with the request and its on-screen label. PixabayTab's
 * default "mosque" must match a first element. The first three pairs fill the top chip row and the
 * rest go in the second row.
 */
val PIX_CATS = listOf("mosque" to "مساجد", "kaaba" to "الكعبة", "quran" to "المصحف",
        "patterns" to "نقوش إسلامية", "architecture" to "عمارة إسلامية")

/**
 * Indexed by the dialog's radio selection, so index 0 is the default message.
 */
val GRAT_MSGS = listOf(
        "شكرًا لأنك تنشر الخير وتدعم آية ريلز",
        "جزاك الله خيرًا، مشاركتك قد تصل إلى قلب يحتاجها",
        "معًا ننشر آيات القرآن ونصنع أثرًا طيبًا",
        "كل الشكر لك، وجودك يجعل مجتمعنا أجمل")
// 0 Emerald, 1 Gold, 2 Violet
val GRAT_THEMES = listOf(
        Triple("الحديقة الخضراء", listOf("#061712", "#124735", "#d4a93c", "#f4ecd0"), 0),
        Triple("شروق ذهبي", listOf("#20190d", "#74501c", "#f2cb72", "#fff4d8"), 1),
        Triple("ليلة بنفسجية", listOf("#151124", "#352c54", "#dfc37a", "#f1eafa"), 2))

/**
 * Topic search for verse suggestions. The topic, result list, paging offset and busy flag live
 * only in this composition, and nothing here writes to StudioState. Results are replaced on every
 * fetch rather than appended.
 */
@Composable
fun IdeasTab(st: StudioState) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var topic by remember { mutableStateOf("") }
    var offset by remember { mutableStateOf(0) }
    var ideas by remember { mutableStateOf(emptyList<Suggestion>()) }
    val messageState = remember { mutableStateOf("") }
    var message by messageState
    var busy by remember { mutableStateOf(false) }

    // Validates the trimmed topic before any work, so a blank topic or one of 121 or more
    // characters only sets a message. The new offset is stored only after a successful query, so a
    // failed "more" press repeats the same offset next time.
    fun fetch(newOffset: Int) {
        val t = topic.trim()
        if (t.isEmpty()) { message = "اكتب موضوع الفيديو أولًا."; return }
        if (t.length > 120) { message = "يرجى اختصار الموضوع إلى 120 حرفًا أو أقل."; return }
        // busy is raised before the coroutine starts and cleared after both the success and the
        // catch path, which keeps both buttons disabled while a query is in flight.
        busy = true; message = ""; scope.launch {
            try {
                // The query runs on the Default dispatcher, so the composition thread is not
                // blocked while it works.
                val found = withContext(Dispatchers.Default) { ideaQuery(ctx, t, newOffset) }
                if (found.isEmpty()) {
                    message = "لم نعثر على اقتراح مطابق بعد. جرّب موضوعًا مثل يوم الجمعة أو الصبر أو الرزق أو الدعاء."
                } else {
                    // Runs only for a non-empty result and before ideas is assigned, so the cards
                    // are first drawn after it returns.
                    Ideas.fetchTexts(found)
                }
                // An empty result is still assigned. That clears the earlier cards and disables
                // "more", because the button requires a non-empty list.
                ideas = found; offset = newOffset
            } catch (e: Exception) {
                message = "تعذر تحميل الاقتراحات: ${e.message}"
            }
            busy = false
        }
    }

    Lbl("✨ اقتراح أفكار قرآنية حسب الموضوع")
    OutlinedTextField(value = topic, onValueChange = { topic = it },
            modifier = Modifier.fillMaxWidth(), singleLine = true,
            label = { Text("موضوع الفيديو") })
    Row(Modifier.fillMaxWidth().padding(top = 8.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
        Button(onClick = { fetch(0) }, enabled = !busy, modifier = Modifier.weight(1f).height(44.dp)) {
            Text(if (busy) "…" else "اقترح")
        }
        // Pages by five: from a fresh search at offset 0, each press asks for 5, then 10, and so
        // on.
        OutlinedButton(onClick = { fetch(offset + 5) }, enabled = !busy && ideas.isNotEmpty(),
                modifier = Modifier.weight(1f).height(44.dp)) { Text("رؤية المزيد", fontSize = 13.sp) }
    }
    if (message.isNotEmpty()) Text(message, color = dim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))

    ideas.forEach { suggestion ->
        Card(Modifier.fillMaxWidth().padding(vertical = 5.dp), colors = CardDefaults.cardColors(containerColor = card)) {
            Column(Modifier.padding(12.dp)) {
                Text("${suggestion.idea.title}", color = gold, fontSize = 15.sp)
                // Looks the surah up by number in st.surahs and strips the fixed prefix from its
                // name. If the list has not loaded or has no match, the raw surah value from the
                // idea is shown instead.
                val surahName = st.surahs.firstOrNull { n -> n.number == suggestion.idea.surah }?.name?.removePrefix("سُورَةُ ") ?: suggestion.idea.surah
                Text("\u200Eسورة $surahName • آية ${suggestion.idea.ayah}", color = dim, fontSize = 12.sp)
                // Text and tafsir are optional and their lines are skipped when empty; the reason
                // line is always shown.
                if (suggestion.text.isNotEmpty()) Text(suggestion.text, fontSize = 17.sp, lineHeight = 30.sp, modifier = Modifier.padding(top = 6.dp))
                if (suggestion.tafsir.isNotEmpty()) Text(suggestion.tafsir, color = dim, fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp))
                Text(suggestion.reason, color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
                // Loads the verse into the studio: its surah, then that single ayah once the surah's
                // ayahs have arrived.
                Button(onClick = SelectSuggestionAction(st, suggestion, scope, messageState), modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(42.dp)) { Text("خصص هذه الآية") }
            }
        }
    }
}

/**
 * Requires a non-null value that starts with "http" and contains the domain, so a bare
 * "pixabay.com/x" fails. It drives the "Pixabay background selected" row.
 */
fun isPixabayUrl(u: String?): Boolean = u != null && u.startsWith("http") && u.contains("pixabay.com")

/**
 * Pixabay background picker. Search results and the staged choice stay local, and only the apply
 * and cancel buttons write st.bgUrl.
 */
@Composable
fun PixabayTab(st: StudioState) {
    val scope = rememberCoroutineScope()
    var cat by remember { mutableStateOf("mosque") }
    var hits by remember { mutableStateOf(emptyList<PixHit>()) }
    var page by remember { mutableStateOf(1) }
    var busy by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf("") }
    // Tapping a thumbnail only stages its large URL; it becomes the background
    // once the user confirms with the apply button.
    var pending by remember { mutableStateOf<String?>(null) }
    // Evaluated on each recomposition, and gates fetching, tapping and the apply button.
    val locked = !Plan.allows("premium_backgrounds") // Pixabay entitlement

    // Takes the page to load. The page counter is updated only after a parse succeeds, so "more"
    // after a failure asks for the same page again.
    fun fetch(p: Int) {
        if (locked) { message = PIX_LOCK_MSG; return }
        busy = true; message = ""; scope.launch {
            try {
                // cat is read when the coroutine runs, so a chip change during a request does not
                // affect the request already sent.
                val raw = Api.retry { pixabayRequest(p, cat, Plan.pixabayMax()) }
                val parsed = JSONObject(raw)
                // A non-blank "error" field in the reply becomes an exception, which the catch
                // below turns into the on-screen message.
                if (parsed.has("error") && !parsed.optString("error").isNullOrBlank()) throw Exception(parsed.optString("error"))
                // Expects the hits nested under "results". A missing key makes getJSONObject or
                // getJSONArray throw, which lands in the same catch.
                val list = parsed.getJSONObject("results").getJSONArray("hits")
                hits = (0 until list.length()).map { index ->
                    val item = list.getJSONObject(index)
                    // The preview falls back from webformatURL to previewURL. The full URL tries
                    // large, then webformat, then preview, and can still end blank; a tap checks
                    // for that.
                    val previewUrl = item.optString("webformatURL").ifBlank { item.optString("previewURL") }
                    val fullUrl = item.optString("largeImageURL").ifBlank { item.optString("webformatURL") }.ifBlank { item.optString("previewURL") }
                    PixHit(item.optLong("id"), previewUrl, fullUrl, item.optString("tags"))
                }
                // hits was replaced above, so "more" shows only the next page, not an accumulated
                // list.
                page = p
                if (hits.isEmpty()) message = "لا نتائج"
            } catch (e: Exception) { message = "تعذر البحث عن الصور: ${e.message}" }
            busy = false
        }
    }

    Lbl(if (locked) "🔒 صور خلفيات من Pixabay" else "صور خلفيات من Pixabay")
    // Locked notice for plans without Pixabay access
    if (locked) Card(Modifier.fillMaxWidth().padding(vertical = 6.dp), colors = CardDefaults.cardColors(containerColor = card), border = BorderStroke(1.dp, gold)) {
        Column(Modifier.fillMaxWidth().padding(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text("🔒", fontSize = 30.sp)
            Text("مكتبة الصور مفعلة في", fontWeight = FontWeight.Bold, fontSize = 15.sp, modifier = Modifier.padding(top = 4.dp))
            Text("باقتي Pro و Creator", color = gold, fontWeight = FontWeight.Bold, fontSize = 15.sp)
            Text("لتلك الباقات جودة عالية، خلفيات أفقية وأكثر، ومؤثرات بصرية متقدمة.", color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
    // category chips in two rows of three
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
        PIX_CATS.take(3).forEach { (v, l) -> FilterChip(selected = cat == v, onClick = { cat = v }, label = { Text(l, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(), textAlign = androidx.compose.ui.text.style.TextAlign.Center) }, modifier = Modifier.weight(1f)) }
    }
    Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
        PIX_CATS.drop(3).forEach { (v, l) -> FilterChip(selected = cat == v, onClick = { cat = v }, label = { Text(l, fontSize = 12.sp, modifier = Modifier.fillMaxWidth(), textAlign = androidx.compose.ui.text.style.TextAlign.Center) }, modifier = Modifier.weight(1f)) }
        Spacer(Modifier.weight(1f))
    }
    Row(Modifier.fillMaxWidth().padding(top = 6.dp), Arrangement.spacedBy(8.dp), Alignment.Top) {
        // Search is disabled when locked. "More" is not, but it needs existing hits, and fetch
        // repeats the lock check anyway.
        Button(onClick = { fetch(1) }, enabled = !busy && !locked, modifier = Modifier.weight(1f).height(44.dp)) { Text(if (busy) "…" else "بحث") }
        OutlinedButton(onClick = { fetch(page + 1) }, enabled = !busy && hits.isNotEmpty(), modifier = Modifier.weight(1f).height(44.dp)) { Text("رؤية المزيد", fontSize = 13.sp) }
    }
    // Apply the staged large image as the current background
    if (!locked && pending != null && st.bgUrl != pending) {
        // Clearing bgVid makes the image replace any video background. pending is left as is,
        // which is what hides this button afterwards.
        Button(onClick = { st.bgUrl = pending; st.bgVid = null; message = "تم اختيار الصورة كخلفية للفيديو" }, modifier = Modifier.fillMaxWidth().padding(top = 8.dp).height(48.dp)) { Text("استخدم هذه الصورة كخلفية") }
    }
    if (isPixabayUrl(st.bgUrl)) Row(Modifier.fillMaxWidth().padding(top = 6.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
        Text("✓ خلفية Pixabay مختارة للفيديو", color = gold, fontSize = 13.sp, modifier = Modifier.weight(1f))
        // Also clears pending, otherwise the apply button would reappear for the same image.
        TextButton(onClick = { st.bgUrl = null; pending = null }) { Text("إلغاء", color = dim) }
    }
    if (message.isNotEmpty()) Text(message, color = dim, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
    Text("الصورة تُستخدم مباشرة كخلفية ولا تُحفظ في حسابك.", color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))

    // 3-col preview grid — preview thumbs only until "use"
    hits.chunked(3).forEach { rowItems ->
        Row(Modifier.fillMaxWidth().padding(top = 6.dp), Arrangement.spacedBy(6.dp), Alignment.Top) {
            rowItems.forEach { item ->
                // Preview-quality thumbnail; the large URL is only staged on tap.
                val previewBitmap = remember(item.id) { mutableStateOf<ImageBitmap?>(null) }
                LaunchedEffect(item.id) { previewBitmap.value = loadBmp(item.preview, 2) }
                // True for a staged or an applied image. A blank large URL never counts as
                // selected.
                val isSelected = item.large.isNotBlank() && (st.bgUrl == item.large || pending == item.large)
                Box(Modifier.weight(1f).aspectRatio(0.75f).clip(RoundedCornerShape(8.dp)).background(card)
                    .border(if (isSelected) 3.dp else 0.dp, gold, RoundedCornerShape(8.dp))
                    .clickable {
                        // When locked, a tap only shows the lock message. Otherwise it stages the
                        // large URL, or reports that the hit has no usable link.
                        if (locked) { message = PIX_LOCK_MSG } else if (item.large.isNotBlank()) { pending = item.large } else { message = "تعذر تحديد رابط هذه الصورة" }
                    }) {
                    previewBitmap.value?.let { Image(it, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop) }
                    // The check mark appears only for the applied background, not for one that is
                    // merely staged.
                    if (item.large.isNotBlank() && st.bgUrl == item.large) Text("✓", color = Bg, fontWeight = FontWeight.Bold,
                            modifier = Modifier.align(Alignment.TopStart).padding(4.dp).background(gold, RoundedCornerShape(50)).padding(horizontal = 7.dp, vertical = 1.dp))
                }
            }
            // Pads a short last row with empty weighted cells, so tiles keep the same width. For
            // example, 5 hits give rows of 3 and 2, and the second row gets 1 spacer.
            repeat(3 - rowItems.size) { Spacer(Modifier.weight(1f)) }
        }
    }
}
// Sends the finished video to the user's linked Telegram chat: the file is
// uploaded to temporary storage, then telegram-send-video delivers it. The
// temporary object is removed when sending fails. Runs on the IO dispatcher.
private const val TELEGRAM_MAX_UPLOAD_BYTES = 50 * 1024 * 1024 // 50 MB

/**
 * Reports its outcome as a (success, message) pair rather than by throwing. Progress moves from 0
 * through the upload callback, then to 85 before the send and 100 at the end.
 */
suspend fun sendToTelegram(ctx: Context, uri: Uri, onProgress: (Int, String) -> Unit = NoOpProgress): Pair<Boolean, String> = withContext(Dispatchers.IO) {
    // Both the token and the uid are needed; the uid also becomes the first folder of the storage
    // path.
    if (Api.token == null || Api.uid == null) return@withContext false to "سجّل الدخول واربط حساب Telegram من حسابي أولًا."
    onProgress(0, "قراءة الفيديو")
    // A size the provider reports is checked before the read, so a file over the limit is never
    // loaded into memory; the check after the read covers a size it does not know.
    val size = try { ctx.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } } catch (e: Exception) { null } ?: -1L
    // A null stream, as well as a failed open or read, ends the call with a failure result and no upload.
    val bytes = if (size > TELEGRAM_MAX_UPLOAD_BYTES) ByteArray(0) else try { ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } } catch (e: Exception) { null } ?: return@withContext false to "تعذر قراءة الفيديو"
    // The limit is 50 × 1024 × 1024 = 52,428,800 bytes.
    if (size > TELEGRAM_MAX_UPLOAD_BYTES || bytes.size > TELEGRAM_MAX_UPLOAD_BYTES) return@withContext false to "حجم الفيديو أكبر من الحد الذي يقبله Telegram (50 MB)."
    // A random UUID per call keeps two sends from the same user from overwriting each other's
    // temporary file.
    val path = "${Api.uid}/${UUID.randomUUID()}.mp4"
    try {
        // The upload must finish before the function call below, because that call refers to the
        // same path.
        Api.uploadP("telegram-temp-video", path, bytes, "video/mp4", VideoUploadProgress(onProgress))
        onProgress(85, "إرسال إلى Telegram")
        // The path sent here must be the exact path uploaded above; the filename and MIME type
        // describe the delivered file.
        val payload = JSONObject().put("path", path).put("filename", "dalreren.mp4").put("mimeType", "video/mp4").toString()
        val telegramResponse = Api.fn("telegram-send-video", payload)
        val ok = JSONObject(telegramResponse)
        // An "error" field in the reply goes to the catch, which also removes the uploaded object.
        if (!ok.optString("error").isNullOrBlank()) throw Exception(ok.optString("error"))
        onProgress(100, "تم")
        true to "تم إرسال الفيديو إلى محادثة Telegram المرتبطة بحسابك."
    } catch (e: Exception) {
        // A failed cleanup is ignored, so the message reports the send error rather than the
        // cleanup error.
        try { Api.removeObj("telegram-temp-video", path) } catch (cleanupFailure: Exception) { }
        false to "فشل الإرسال إلى Telegram: ${e.message}"
    }
}

// ── Gratitude card ──
fun drawGratitude(ctx: Context, msg: String, name: String, theme: Int): Bitmap {
    // The 1080 × 1350 size is a 4:5 ratio, which matches the dialog's aspectRatio(0.8f) preview.
    // An out-of-range theme index throws on the list lookup below.
    val w = 1080; val h = 1350; val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888); val c = Canvas(bmp)
    // By position, the four theme colours are used as the base, second, accent and text colours.
    val cs = GRAT_THEMES[theme].second.map { Color.parseColor(it) }
    val a = cs[0]; val b = cs[1]; val acc = cs[2]; val txt = cs[3]
    val p = Paint(Paint.ANTI_ALIAS_FLAG)
    // Diagonal gradient wash, then a soft radial accent glow.
    p.shader = LinearGradient(0f, 0f, w.toFloat(), h.toFloat(), intArrayOf(b, a, b), floatArrayOf(0f, 0.52f, 1f), Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
    // Centred at (540, 550) with a 620 px radius. It fades from the accent at alpha 0x22 to the
    // base colour at alpha 0, so the edge of the glow is fully transparent over the wash.
    p.shader = RadialGradient(w * 0.5f, 550f, 620f, (acc and 0xFFFFFF) or 0x22000000, a and 0xFFFFFF, Shader.TileMode.CLAMP)
    c.drawRect(0f, 0f, w.toFloat(), h.toFloat(), p)
    // Without clearing the shader, the strokes below would be painted with the gradient instead of
    // p.color.
    p.shader = null
    // accent border frame (double rail)
    p.style = Paint.Style.STROKE; p.color = (acc and 0xFFFFFF) or 0xAA000000.toInt(); p.strokeWidth = 3f
    // The outer rail is inset 48 px; the inner one at 66 px leaves an 18 px gap.
    c.drawRect(48f, 48f, w - 48f, h - 48f, p)
    // 0x55000000 fits in an Int, while 0xAA000000 and 0xCC000000 exceed Int.MAX_VALUE as literals,
    // which is why those need toInt().
    p.color = (acc and 0xFFFFFF) or 0x55000000; p.strokeWidth = 1f
    c.drawRect(66f, 66f, w - 66f, h - 66f, p)
    // ornamental 8-petal medallion above the title (geometric starburst)
    val ocx = w / 2f; val ocy = 232f; val petal = (acc and 0xFFFFFF) or 0xCC000000.toInt()
    drawOrnament(c, p, ocx, ocy, petal)
    // Smaller-alpha medallions go 138 px in from the top-left and bottom-right corners only.
    drawOrnament(c, p, 138f, 138f, (acc and 0xFFFFFF) or 0x99000000.toInt())
    drawOrnament(c, p, w - 138f, h - 138f, (acc and 0xFFFFFF) or 0x99000000.toInt())
    // Falls back to the default typeface if the bundled font cannot be loaded.
    val tf = ResourcesCompat.getFont(ctx, R.font.cairo) ?: Typeface.DEFAULT
    drawText(c, tf, "✦  DalreRen  ✦", 30f, acc, 330f)
    drawText(c, tf, "رسالة امتنان", 62f, txt, 430f, bold = true)
    // The message starts at y = 560 and wraps inside the 850 px text box, so a long message grows
    // downward toward the name line at 880.
    drawText(c, tf, msg, 42f, (txt and 0xFFFFFF) or 0xED000000.toInt(), 560f)
    // The name line is drawn only for a non-blank name, and with surrounding spaces trimmed.
    if (name.isNotBlank()) drawText(c, tf, "مع المحبة، ${name.trim()}", 34f, acc, 880f)
    // drawOrnament leaves the paint in FILL style, so the style is set back to STROKE before the
    // divider is drawn.
    p.style = Paint.Style.STROKE; p.color = (acc and 0xFFFFFF) or 0x99000000.toInt(); p.strokeWidth = 2f
    // Runs from x = 350 to x = 730, centred on 540, the card's midline.
    c.drawLine(350f, 1040f, 730f, 1040f, p)
    drawText(c, tf, "أنشئ فيديوهات قرآنية وشارك الخير", 30f, (txt and 0xFFFFFF) or 0xCC000000.toInt(), 1070f)
    drawText(c, tf, "quranstudio.example", 28f, acc, 1135f)
    return bmp
}

// 8-petal geometric medallion.
private fun drawOrnament(c: Canvas, p: Paint, cx: Float, cy: Float, color: Int) {
    c.save(); c.translate(cx, cy)
    p.style = Paint.Style.STROKE; p.color = color; p.strokeWidth = 2f
    repeat(8) { c.rotate(45f); c.drawOval(RectF(-8f, -43f, 8f, -3f), p) }
    p.style = Paint.Style.FILL; c.drawCircle(0f, 0f, 5f, p)
    c.restore()
}

/**
 * Draws s as a centred block whose top edge is at topY. The 850 px layout starts at x = 115,
 * leaving 1080 − 115 − 850 = 115 px on the right, so the text is centred on the card. Bold is
 * produced by deriving a bold style from the given typeface.
 */
private fun drawText(c: Canvas, tf: Typeface, s: String, size: Float, color: Int, topY: Float, bold: Boolean = false) {
    val tp = TextPaint(Paint.ANTI_ALIAS_FLAG); tp.typeface = if (bold) Typeface.create(tf, Typeface.BOLD) else tf; tp.textSize = size; tp.color = color
    val layout = StaticLayout.Builder.obtain(s, 0, s.length, tp, 850).setAlignment(Layout.Alignment.ALIGN_CENTER).setLineSpacing(0f, 1.3f).build()
    c.save(); c.translate(115f, topY); layout.draw(c); c.restore()
}

@Composable
fun GratitudeDialog(onClose: () -> Unit) {
    val ctx = LocalContext.current
    var m by remember { mutableStateOf(0) }
    var t by remember { mutableStateOf(0) }
    var name by remember { mutableStateOf("") }
    // The bitmap is rendered again whenever the message, the theme or the name changes, so every
    // keystroke in the name field produces a new image.
    val bmp = remember(m, t, name) { drawGratitude(ctx, GRAT_MSGS[m], name, t) }
    AlertDialog(onDismissRequest = onClose, title = { Text("رسالة امتنان وصورة") },
            text = { Column(Modifier.verticalScroll(rememberScrollState())) {
                Image(bmp.asImageBitmap(), null, Modifier.fillMaxWidth(0.7f).aspectRatio(0.8f).align(Alignment.CenterHorizontally).clip(RoundedCornerShape(10.dp)))
                Row(Modifier.fillMaxWidth().padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    GRAT_THEMES.forEachIndexed { i, th -> FilterChip(selected = t == i, onClick = {
                        t = i
                    }, label = { Text(th.first, fontSize = 10.sp) }, modifier = Modifier.weight(1f)) }
                }
                GRAT_MSGS.forEachIndexed { i, g -> Row(verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(selected = m == i, onClick = {
                        m = i
                    })
                    Text(g, fontSize = 13.sp)
                } }
                OutlinedTextField(value = name, onValueChange = {
                    name = it
                }, label = { Text("الاسم") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            } },
            confirmButton = { Button(onClick = { SaveGratitudeImage(ctx, bmp)() }) { Text("مشاركة الصورة") } },
            dismissButton = { TextButton(onClick = onClose) { Text("إغلاق") } })
}

// ── Targeted share: open the chosen app directly when it is installed,
// else fall back to the system chooser ──
fun shareToApp(ctx: Context, uri: Uri, pkg: String, label: String) {
    val send = Intent(Intent.ACTION_SEND).setType("video/mp4").putExtra(Intent.EXTRA_STREAM, uri)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    // Copies send before setting the package, so the chooser fallback still uses the base intent
    // without the package. FLAG_ACTIVITY_NEW_TASK lets this start from a non-activity context.
    try { ctx.startActivity(Intent(send).setPackage(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    catch (e: Exception) {
        Toast.makeText(ctx, "$label غير مثبت على هاتفك، اختر تطبيقًا آخر", Toast.LENGTH_LONG).show()
        // If even the chooser cannot start, the failure is ignored, leaving only the toast as
        // feedback.
        try { ctx.startActivity(Intent.createChooser(send, "مشاركة").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) } catch (ignored: Exception) {}
    }
}
