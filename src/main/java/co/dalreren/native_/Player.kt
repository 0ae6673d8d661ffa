/*
 * شاشة الاستماع (المحرّك QPlayer): القارئ، بطاقة التشغيل الحالية (الموضع، التحكم، النوم والسرعة والتكرار)،
 * تحميل المصحف كاملًا وإيقافه واستئنافه وحذفه، وقائمة السور: فتح السورة وتحميلها وإلغاؤه وحذفها.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope

/**
 * The listening screen, built on QPlayer's shared state. Local states control which dialog is
 * open, whether a size lookup is running, and the slider's drag value. Two effects run once: one
 * loads the surah list and refreshes what is downloaded, and the other runs playbackTicker.
 */
@Composable
fun Player() {
    val q = QPlayer
    val sc = rememberCoroutineScope()
    val delAsk = remember { mutableStateOf<SurahInfo?>(null) }
    val sizeAsk = remember { mutableStateOf<Pair<SurahInfo, Long>?>(null) }
    val allAsk = remember { mutableStateOf<Long?>(null) }
    val delAllAsk = remember { mutableStateOf(false) }
    val sizing = remember { mutableStateOf(false) }
    val pickRec = remember { mutableStateOf(false) }
    val drag = remember { mutableStateOf<Float?>(null) }
    // The surah list is loaded only when empty, so coming back to the screen does not load it
    // again, but the downloaded state is refreshed each time.
    LaunchedEffect(Unit) { if (q.surahs.isEmpty()) q.loadSurahs(); q.refreshHave() }
    // playbackTicker runs as long as the screen is in composition and is cancelled when it leaves.
    LaunchedEffect(Unit) { playbackTicker() }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        TextButton(onClick = { setPickRec(pickRec, true) }) { Text("القارئ: " + q.reciter.name, color = gold) }
        if (q.err.isNotEmpty()) Text(q.err, color = red, fontSize = 12.sp)
        // بطاقة ما يُتلى الآن
        if (q.surah > 0) Card(colors = CardDefaults.cardColors(containerColor = card)) {
            Column(Modifier.padding(12.dp)) {
                // getOrNull keeps an out-of-range index from throwing. With no ayah at idx, the
                // number is left blank and the ayah text is not shown.
                Text(q.surahName + " • آية \u200E" + (q.ayahs.getOrNull(q.idx)?.n ?: ""), color = gold)
                q.ayahs.getOrNull(q.idx)?.let { Text(it.text, color = Color.White, fontSize = 18.sp, maxLines = 3) }
                PositionSlider(q, drag)
                TransportRow(q)
                Row {
                    TextButton(onClick = { SleepTimerClick(q)() }) { NowPlayingSleepLabel(q)(this) }
                    TextButton(onClick = { SpeedClick(q)() }) { SpeedLabel(q) }
                    TextButton(onClick = { RepeatClick(q)() }) { RepeatLabel(q) }
                }
            }
        }
        // المصحف كاملًا: تحميل (بعد عرض المحفوظ) | إيقاف مؤقت | استئناف، وحذف الكل
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Running is checked before paused. With neither, the button first looks up the saved
            // size and then asks before downloading everything. The counts are preceded by a
            // left-to-right mark so they read correctly in Arabic text.
            when {
                q.allRunning -> TextButton(onClick = PauseAllAction) { Text("إيقاف مؤقت \u200E${q.haveAll}/${q.totalAyahs}") }
                q.allPaused -> TextButton(onClick = { q.downloadAll() }) { Text("استئناف \u200E${q.haveAll}/${q.totalAyahs}") }
                else -> TextButton(onClick = SizeAllLauncher(sc, sizing, allAsk)) { SizingLabel(sizing)(this) }
            }
            TextButton(onClick = DeleteAllAskShow(delAllAsk)) { Text("حذف الكل", color = red, fontSize = 12.sp) }
        }
        val list = q.surahs
        LazyColumn(Modifier.weight(1f)) {
            // Items are keyed by surah number through ItemKeyLookup, so each row keeps its state
            // when the list changes.
            items(list.size, key = ItemKeyLookup(SurahNumber, list), contentType = ItemContentTypeLookup(NullContentType(), list)) {
                SurahItem(it, list, delAsk, sc, sizing, sizeAsk)
            }
        }
    }
    // Each dialog below is open while its state is set, and its dismiss action clears that state.
    if (pickRec.value) AlertDialog(
        onDismissRequest = PickReciterDismiss(pickRec), confirmButton = {}, title = { Text("اختر القارئ") },
        containerColor = card, titleContentColor = gold, // أسماء القرّاء بيضاء (ReciterButtonLabel)
        text = { LazyColumn { items(RECITERS) { rc -> TextButton(onClick = PickReciterSelect(rc, pickRec)) { ReciterButtonLabel(rc, q.reciter) } } } },
    )
    delAsk.value?.let { s ->
        AlertDialog(
            onDismissRequest = DeleteDismiss(delAsk), text = { Text("حذف تحميل ${s.name}؟") },
            confirmButton = { TextButton(onClick = DeleteConfirm(s, delAsk)) { Text("تأكيد الحذف", color = red) } },
            dismissButton = { TextButton(onClick = DeleteDismiss(delAsk)) { Text("تراجع") } },
        )
    }
    // The pair holds the surah and the bytes of it already saved, which the prompt shows in
    // megabytes.
    sizeAsk.value?.let { (s, bytes) ->
        AlertDialog(
            onDismissRequest = SizeAskDismiss(sizeAsk),
            text = { Text("تحميل ${s.name} (\u200E${s.count} آية) للاستماع بدون إنترنت؟ المحفوظ منها: ${mb(bytes)}") },
            confirmButton = { TextButton(onClick = SizeAskConfirm(s, sizeAsk)) { Text("ابدأ التحميل") } },
            dismissButton = { TextButton(onClick = SizeAskDismiss(sizeAsk)) { Text("تراجع") } },
        )
    }
    // A non-null byte count both opens this dialog and gives the amount already saved for the
    // current reciter.
    allAsk.value?.let { bytes ->
        AlertDialog(
            onDismissRequest = DownloadAllCancel(allAsk),
            text = { Text("تحميل المصحف كاملًا بصوت ${q.reciter.name}؟ المحفوظ حاليًا: ${mb(bytes)}") },
            confirmButton = { TextButton(onClick = DownloadAllConfirm(allAsk)) { Text("ابدأ التحميل") } },
            dismissButton = { TextButton(onClick = DownloadAllCancel(allAsk)) { Text("تراجع") } },
        )
    }
    // Asks for confirmation before deleting every download of the current reciter.
    if (delAllAsk.value) AlertDialog(
        onDismissRequest = DeleteAllCancel(delAllAsk), text = { Text("حذف كل تحميلات ${q.reciter.name}؟") },
        confirmButton = { TextButton(onClick = DeleteAllConfirm(delAllAsk)) { Text("تأكيد الحذف", color = red) } },
        dismissButton = { TextButton(onClick = DeleteAllCancel(delAllAsk)) { Text("تراجع") } },
    )
}

/** الحجم بالميغابايت، مثل 0.11 ميغابايت. */
fun mb(bytes: Long): String = String.format(Locale.US, "\u200E%.2f ميغابايت", bytes / 1048576.0)

// — أفعال صف السورة (PlayerCardContent) —
internal fun surahClick(scope: CoroutineScope, info: SurahInfo): () -> Unit = PlayerOpenAction(scope, info)
/**
 * These wrappers give the surah row plain functions, each returning its action object or label.
 */
@Composable internal fun RowScope.SurahButtonLabel(info: SurahInfo, full: Boolean, h: Int) = PlayerInfoRow(info, full, h).invoke(this)
internal fun removeDownload(info: SurahInfo): () -> Unit = CancelDownloadAction(info)
internal fun deleteRequest(info: SurahInfo, delAsk: MutableState<SurahInfo?>): () -> Unit = DeleteAskAction(info, delAsk)
internal fun sizeRequest(scope: CoroutineScope, sizing: MutableState<Boolean>, info: SurahInfo, sizeAsk: MutableState<Pair<SurahInfo, Long>?>): () -> Unit =
    SizeAskAction(scope, sizing, info, sizeAsk)
@Composable internal fun RowScope.cancelDownloadLabel() = Text("إلغاء", color = red, fontSize = 12.sp)
@Composable internal fun RowScope.deleteDownloadLabel() = Text("حذف", color = red, fontSize = 12.sp)
@Composable internal fun RowScope.downloadLabel() = playerDownloadLabel(this)

// — حالات النوافذ —
internal fun setDelAllAsk(state: MutableState<Boolean>, v: Boolean) { state.value = v }
/**
 * Setters so that action classes and rows can open or close dialogs without the screen's local
 * state.
 */
internal fun setAllAsk(state: MutableState<Long?>, v: Long?) { state.value = v }
internal fun setPickRec(state: MutableState<Boolean>, v: Boolean) { state.value = v }
