/*
 * Lists the app's exported videos from MediaStore and shows them in a fullscreen library dialog,
 * with a swipeable 9:16 player on top of it. queryLibrary is the only source of list data: it
 * reads matching MediaStore rows and merges per-video title and liked flags from a JSON object
 * kept in shared preferences. After a like, delete or player close, the code re-queries and
 * assigns the result to Compose state, so the grid and pager recompose from stored values. thumb
 * decodes one frame off the main thread and keeps the scaled bitmap in a small LRU cache keyed by
 * the URI string. The player keeps its own copy of the list and reports changes back through
 * onChanged so the grid stays in step.
 */
package co.dalreren.native_

import android.content.ContentUris
import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.util.LruCache
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * LruCache's default sizeOf counts entries, so this holds at most 60 bitmaps and evicts the least
 * recently used one after that.
 */
private val thumbCache = LruCache<String, Bitmap>(60)

fun queryLibrary(c: Context): List<LibVideo> {
    // A missing preference falls back to "{}", and malformed JSON falls back to an empty object,
    // so every video then gets the default title and liked = false.
    val meta = try {
        JSONObject(c.getSharedPreferences("lib", Context.MODE_PRIVATE).getString("meta", "{}"))
    } catch (e: Exception) { JSONObject() }
    val out = mutableListOf<LibVideo>()
    try {
        // Matches any video whose RELATIVE_PATH contains DalreRen, newest first. Column indices 0
        // to 4 below follow the projection order. Any exception during the query or the loop is
        // swallowed, so the caller gets whatever rows were read before it, possibly none.
        c.contentResolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DISPLAY_NAME,
                MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DATE_ADDED,
                MediaStore.Video.Media.DURATION),
            "${MediaStore.Video.Media.RELATIVE_PATH} LIKE ?",
            arrayOf("%DalreRen%"), "${MediaStore.Video.Media.DATE_ADDED} DESC"
        )?.use { cur ->
            while (cur.moveToNext()) {
                val uri = ContentUris.withAppendedId(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cur.getLong(0))
                val m = meta.optJSONObject(uri.toString())
                // A missing or blank "t" falls back to the fixed default title. A missing entry or
                // a missing "l" gives liked = false.
                out += LibVideo(uri, cur.getString(1) ?: "video.mp4", cur.getLong(2),
                    cur.getLong(3), cur.getLong(4),
                    title = m?.optString("t")?.takeIf { it.isNotBlank() } ?: "آية ريلز",
                    liked = m?.optBoolean("l") ?: false)
            }
        }
    } catch (e: Exception) {}
    return out
}

/**
 * Runs on the IO dispatcher. A cache hit returns at once without opening a MediaMetadataRetriever.
 */
internal suspend fun thumb(c: Context, u: Uri): Bitmap? = withContext(Dispatchers.IO) {
    thumbCache.get(u.toString()) ?: try {
        val mmr = MediaMetadataRetriever()
        // The finally block releases the retriever even when setDataSource or frame extraction
        // throws.
        val f = try {
            mmr.setDataSource(c, u)
            // Takes the sync frame closest to 800,000 µs (0.8 s) and retries at time 0 when that
            // returns null.
            mmr.getFrameAtTime(800_000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC) ?: mmr.getFrameAtTime(0)
        } finally { mmr.release() }
        // Scales to width 270 and keeps the aspect ratio: 1080x1920 becomes 270x480.
        // coerceAtLeast(1) stops a very wide frame from giving height 0. Only successful bitmaps
        // are cached, so a failed decode returns null and is tried again on the next call.
        f?.let { Bitmap.createScaledBitmap(it, 270, (270f * it.height / it.width).toInt().coerceAtLeast(1), true) }
            ?.also { thumbCache.put(u.toString(), it) }
    } catch (e: Exception) { null }
}

/**
 * The count is prefixed with U+200E (left-to-right mark) so the number keeps its place inside the
 * right-to-left text. Zero or a negative count shows the start-a-streak prompt in dim instead. big
 * only enlarges the fonts.
 */
@Composable
private fun StreakBadge(n: Int, big: Boolean = false) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("🔥", fontSize = if (big) 22.sp else 16.sp)
        Spacer(Modifier.width(4.dp))
        Text(
            if (n > 0) "\u200E$n يوم متتالي" else "ابدأ سلسلتك اليوم",
            color = if (n > 0) gold else dim, fontSize = if (big) 16.sp else 13.sp
        )
    }
}

/**
 * The first query runs synchronously during composition. Later reloads replace videos, which
 * recomposes both the grid and the streak.
 */
@Composable
fun LibraryDialog(onClose: () -> Unit) {
    val c = LocalContext.current
    var videos by remember { mutableStateOf(queryLibrary(c)) }
    var playIdx by remember { mutableStateOf<Int?>(null) }
    // Keyed on videos, so the streak is recomputed only when a reload yields a list that is not
    // equal to the previous one.
    val streak = remember(videos) { Lib.streak(c, videos) }
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Surface(modifier = Modifier.fillMaxSize(), color = bg) {
        Column(Modifier.statusBarsPadding().padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("مكتبة الفيديوهات", color = gold, fontSize = 20.sp, modifier = Modifier.weight(1f))
                Text("إغلاق", color = red, modifier = Modifier.clickable { onClose() })
            }
            Spacer(Modifier.height(10.dp))
            StreakBadge(streak, big = true)
            Spacer(Modifier.height(12.dp))
            if (videos.isEmpty()) {
                Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center) {
                    Text("🎬", fontSize = 52.sp)
                    Text("لا توجد فيديوهات بعد", color = dim)
                    Text("صدّر آيتك الأولى وستجدها هنا", color = dim, fontSize = 13.sp)
                }
            } else {
                Text("\u200E${videos.size} فيديو • اضغط للمعاينة ⭐ مفضلة • 🔔 تذكير • 📤 مشاركة • ⬇️ تصدير",
                    color = dim, fontSize = 12.sp)
                Spacer(Modifier.height(8.dp))
                LazyVerticalGrid(columns = GridCells.Fixed(3),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.fillMaxWidth().weight(1f)) {
                    // Tapping a tile stores its index, which opens the player below at that clip.
                    itemsIndexed(videos) { i, v ->
                        Column(Modifier.clickable { playIdx = i }) {
                            VideoTile(v)
                            Text(if (v.liked) "★" else "☆", color = gold, fontSize = 16.sp,
                                modifier = Modifier.align(Alignment.CenterHorizontally).clickable {
                                    // Writes the toggled flag, then re-queries so the star
                                    // reflects what was stored rather than a local copy.
                                    Lib.setMeta(c, v.uri, liked = !v.liked); videos = queryLibrary(c) })
                            Text("🔔", fontSize = 15.sp,
                                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { Lib.schedule(c, v) })
                            Text("📤", fontSize = 15.sp,
                                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { Lib.share(c, v) })
                            Text("⬇️", fontSize = 15.sp,
                                modifier = Modifier.align(Alignment.CenterHorizontally).clickable { Lib.saveToGallery(c, v) })
                        }
                    }
                }
            }
        }
        }
    }
    // Composed after the library dialog, so the player opens as a separate dialog above it.
    // Closing clears playIdx and reloads, because the player may have liked or deleted clips.
    playIdx?.let {
        Player9x16(videos, it, onClose = { playIdx = null; videos = queryLibrary(c) },
            onChanged = { videos = queryLibrary(c) })
    }
}

/** Modal 9:16 pager — one fullscreen video per page, swipe up/down to move between clips. */
@Composable
private fun Player9x16(list: List<LibVideo>, start: Int, onClose: () -> Unit, onChanged: () -> Unit) {
    // items is seeded from list only once. Later changes to the list parameter are ignored here,
    // and the pager updates by writing items itself.
    val c = LocalContext.current
    val items = remember { mutableStateOf(list) }
    // Clamps start to a valid page, and an empty list gives 0. The page count lambda reads items,
    // so removing a clip shrinks the pager.
    val pager = rememberPagerState(initialPage = start.coerceIn(0, maxOf(0, list.size - 1))) { items.value.size }
    var del by remember { mutableStateOf<LibVideo?>(null) }
    var msg by remember { mutableStateOf("") }
    // Once every clip has been deleted, onClose runs a single time from the effect, and nothing
    // else is drawn.
    if (items.value.isEmpty()) { LaunchedEffect(Unit) { onClose() }; return }
    del?.let { v ->
        AlertDialog(onDismissRequest = { del = null },
            confirmButton = { TextButton(onClick = {
                msg = when {
                    // On a direct delete the clip is dropped from items by URI, and the parent
                    // reloads through onChanged.
                    Lib.deleteVideo(c, v) -> {
                        items.value = items.value.filter { it.uri != v.uri }
                        del = null; onChanged(); ""
                    }
                    // on Android 11+ the system asks the user to confirm the delete
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                        // The callback is stored before the request is launched. It later receives
                        // the user's answer and posts the list update or error onto svc.main.
                        svc?.pendingDelete = { ok -> svc?.main?.post {
                            if (ok) {
                                items.value = items.value.filter { it.uri != v.uri }
                                del = null; onChanged()
                            } else msg = "لم يُحذف" } }
                        // del is cleared first so the confirm dialog closes. If svc is null or the
                        // launch throws, the catch shows the error text instead.
                        try { del = null
                            svc!!.startIntentSenderForResult((MediaStore.createDeleteRequest(
                                c.contentResolver, listOf(v.uri)).intentSender), DELETE_REQUEST, null, 0, 0, 0)
                            ""
                        } catch (e: Exception) { "تعذر الحذف" }
                    }
                    else -> "تعذر الحذف"
                } }) { Text("حذف نهائي", color = red) } },
            dismissButton = { TextButton(onClick = { del = null }) { Text("إلغاء") } },
            title = { Text("حذف من الجهاز؟", color = Color.White) },
            text = { Text("لا يمكن التراجع عن الحذف", color = dim) })
    }
    Dialog(onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false)) {
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            VerticalPager(state = pager, modifier = Modifier.fillMaxSize()) { i ->
                val v = items.value.getOrNull(i) ?: return@VerticalPager
                // Only the page currently shown plays. Neighbouring pages stay composed but
                // paused.
                val active = pager.currentPage == i
                // Keyed on the URI, so each clip has its own pending seek. onSought resets it to 0
                // after the player reports the seek.
                var offsetMs by remember(v.uri) { mutableLongStateOf(0L) }
                Box(Modifier.fillMaxSize()) {
                    VideoPlayer(uri = v.uri, loop = true, playing = active,
                        seekToMs = offsetMs, onSought = { offsetMs = 0 },
                        modifier = Modifier.fillMaxSize())
                    // actions: vertical stack on the right
                    Column(Modifier.align(Alignment.CenterEnd).statusBarsPadding().padding(8.dp)) {
                        Text(if (v.liked) "★" else "☆", color = gold, fontSize = 28.sp,
                            modifier = Modifier.padding(6.dp).clickable {
                                Lib.setMeta(c, v.uri, liked = !v.liked)
                                // Reloads the whole list from storage so the star updates, and
                                // tells the library dialog to reload too.
                                items.value = queryLibrary(c); onChanged() })
                        Text("🔔", fontSize = 26.sp, modifier = Modifier.padding(6.dp)
                            .clickable { Lib.schedule(c, v) })
                        Text("📤", fontSize = 26.sp, modifier = Modifier.padding(6.dp)
                            .clickable { Lib.share(c, v) })
                        Text("⬇️", fontSize = 26.sp, modifier = Modifier.padding(6.dp)
                            .clickable { Lib.saveToGallery(c, v) })
                        Text("🗑️", fontSize = 26.sp, modifier = Modifier.padding(6.dp)
                            .clickable { del = v })
                    }
                    // caption + per-video seek memory
                    Column(Modifier.align(Alignment.BottomStart).navigationBarsPadding()
                        .padding(16.dp)) {
                        Text(v.title, color = Color.White, fontSize = 14.sp, maxLines = 2)
                        // SeekMemory hands back an offset, which is passed to VideoPlayer through
                        // offsetMs.
                        SeekMemory(v.uri) { offsetMs = it }
                    }
                }
            }
            Text("✕", color = Color.White, fontSize = 26.sp,
                modifier = Modifier.align(Alignment.TopStart).statusBarsPadding().padding(16.dp)
                    .clickable { onClose() })
            // Shows the page as 1-based over the current total, for example "3/7". The
            // left-to-right mark keeps the order in right-to-left text.
            Text("\u200E${pager.currentPage + 1}/${items.value.size}",
                color = Color(0xCCFFFFFF), fontSize = 12.sp,
                modifier = Modifier.align(Alignment.TopEnd).statusBarsPadding().padding(20.dp))
            // The error line appears only while msg is non-empty.
            if (msg.isNotEmpty())
                Text(msg, color = red, modifier = Modifier.align(Alignment.TopCenter)
                    .statusBarsPadding().padding(top = 56.dp))
        }
    }
}
