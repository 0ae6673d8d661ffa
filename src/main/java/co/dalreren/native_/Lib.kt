/*
 * Keeps a small metadata store for exported videos in shared preferences, as a single JSON object
 * keyed by the URI string, where "t" holds a title and "l" a liked flag. Each write reads the
 * whole object, changes one entry and writes it back. Lib also counts the export streak, copies a
 * video into Downloads, deletes videos and sets a next-day reminder alarm that LibReminder turns
 * into a notification. The playback part wraps a VideoView. Taps pause and resume it, and
 * positions past one second are kept in an in-memory map that SeekMemory offers back as a resume
 * point.
 */
package co.dalreren.native_

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/** فيديو في المكتبة (Movies/DalreRen): added بالثواني، والعنوان والإعجاب من بيانات المكتبة. */
data class LibVideo(val uri: Uri, val name: String, val size: Long, val added: Long, val durMs: Long,
                    val title: String, val liked: Boolean)

/** النشاط الذي تعود إليه نتيجة طلب الحذف من النظام (Android 11+)، فيسلّمها إلى pendingDelete. */
var svc: MainActivity? = null
/**
 * The request code for the system delete-confirmation prompt, so the activity can tell that result
 * apart from others.
 */
const val DELETE_REQUEST = 41

/** مكتبة الفيديوهات المصدَّرة: بياناتها (العنوان والإعجاب) في prefs lib/meta بمفتاح الرابط. */
object Lib {
    private fun prefs(c: Context) = c.getSharedPreferences("lib", Context.MODE_PRIVATE)
    /**
     * Stored JSON that is missing or cannot be parsed gives an empty object, so later reads fall
     * back to their defaults.
     */
    private fun meta(c: Context) = try { JSONObject(prefs(c).getString("meta", "{}")!!) } catch (e: Exception) { JSONObject() }
    private fun saveMeta(c: Context, m: JSONObject) = prefs(c).edit().putString("meta", m.toString()).apply()

    /** يسجّل فيديو صدّره المستخدم للتو بعنوانه (السورة والآيات). */
    fun record(c: Context, uri: Uri, title: String) = setMeta(c, uri, title = title)

    fun setMeta(c: Context, uri: Uri, title: String? = null, liked: Boolean? = null) {
        val m = meta(c)
        // An existing entry is updated in place, so passing only liked keeps the stored title, and
        // the reverse.
        val o = m.optJSONObject(uri.toString()) ?: JSONObject()
        title?.let { o.put("t", it) }; liked?.let { o.put("l", it) }
        saveMeta(c, m.put(uri.toString(), o))
    }

    /**
     * A video with no entry, or no "l" key, counts as not liked.
     */
    fun liked(c: Context, uri: Uri) = meta(c).optJSONObject(uri.toString())?.optBoolean("l") ?: false
    fun setLiked(c: Context, uri: Uri, liked: Boolean) = setMeta(c, uri, liked = liked)
    /**
     * Removes the whole entry, title and liked flag together.
     */
    fun forget(c: Context, uri: Uri) = saveMeta(c, meta(c).apply { remove(uri.toString()) })

    /** أيام متتالية صُدّر فيها فيديو، تنتهي اليوم (أو أمس إن لم يُصدَّر اليوم بعد). */
    fun streak(c: Context, videos: List<LibVideo>): Int {
        // Export times in epoch seconds are turned into local calendar days, and the set merges
        // several exports on the same day.
        val days = videos.map { Instant.ofEpochSecond(it.added).atZone(ZoneId.systemDefault()).toLocalDate() }.toSet()
        // If nothing was exported today, counting starts from yesterday, so an unbroken run is not
        // lost before today's export. Example: exports yesterday and the two days before, none
        // today, gives 3.
        var d = LocalDate.now().let { if (it in days) it else it.minusDays(1) }
        var n = 0
        // Counts back one day at a time until the first day with no export.
        while (d in days) { n++; d = d.minusDays(1) }
        return n
    }

    fun share(c: Context, v: LibVideo) = ShareVideoAction(c, v)()

    /** نسخة من الفيديو في التنزيلات (Download/DalreRen). */
    fun saveToGallery(c: Context, v: LibVideo) {
        val msg = try {
            // The copy goes into the Downloads collection under a DalreRen subfolder as an mp4
            // with the video's file name. A null insert result throws and is caught below.
            val out = c.contentResolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, v.name); put(MediaStore.Downloads.MIME_TYPE, "video/mp4")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/DalreRen")
            })!!
            // Both streams are closed by use even if the copy fails, and any failure shows the
            // error toast instead of the success one.
            c.contentResolver.openOutputStream(out)!!.use { o -> c.contentResolver.openInputStream(v.uri)!!.use { it.copyTo(o) } }
            "تم حفظ نسخة في التنزيلات (Download/DalreRen)"
        } catch (e: Exception) { "تعذر الحفظ" }
        Toast.makeText(c, msg, Toast.LENGTH_SHORT).show()
    }

    /** يحذف الفيديو إن كان للتطبيق، وإلا false (فيطلب النظام تأكيد المستخدم). */
    fun deleteVideo(c: Context, v: LibVideo): Boolean = try {
        // If deletion succeeds, the video's metadata is removed too. A SecurityException, raised
        // when the app may not delete the file directly, returns false so the caller can ask the
        // system for confirmation.
        c.contentResolver.delete(v.uri, null, null); forget(c, v.uri); true
    } catch (e: SecurityException) { false }

    /** تذكير بعد يوم بمشاركة الفيديو. */
    fun schedule(c: Context, v: LibVideo) {
        // The video URI is set as the intent data, and LibReminder uses its hash as the
        // notification ID.
        val i = Intent(c, LibReminder::class.java).putExtra("title", v.title).setData(v.uri)
        val am = c.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // 86,400,000 ms is 24 hours. The URI hash as request code together with
        // FLAG_UPDATE_CURRENT means scheduling the same video again replaces its pending intent
        // and extras instead of adding another.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 86_400_000L,
            PendingIntent.getBroadcast(c, v.uri.hashCode(), i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        Toast.makeText(c, "سنذكّرك غدًا بمشاركة «${v.title}»", Toast.LENGTH_SHORT).show()
    }
}

/** إشعار تذكير المكتبة: يفتح التطبيق. */
class LibReminder : BroadcastReceiver() {
    override fun onReceive(c: Context, i: Intent) {
        val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel is made on each delivery, so it exists even if this is the first
        // notification on it.
        nm.createNotificationChannel(NotificationChannel("library", "تذكير المكتبة", NotificationManager.IMPORTANCE_DEFAULT))
        val open = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
        // Using the URI hash as the ID gives one notification per video, and a repeated reminder
        // replaces the earlier one.
        nm.notify(i.data.hashCode(), Notification.Builder(c, "library").setSmallIcon(android.R.drawable.ic_popup_reminder)
            .setContentTitle("🔔 آية ريلز").setContentText("شارك فيديو «${i.getStringExtra("title")}» اليوم")
            .setContentIntent(open).setAutoCancel(true).build())
    }
}

fun Context.isLiked(v: LibVideo) = Lib.liked(this, v.uri)
/**
 * Flips the stored liked flag by reading it first, then writing the opposite.
 */
fun Context.toggleLike(v: LibVideo) = Lib.setLiked(this, v.uri, !isLiked(v))
fun Context.shareVideo(v: LibVideo) = Lib.share(this, v)

/**
 * Thin entry points for the 9:16 pager player that pass straight on to PlaybackSync,
 * detectPauseTaps and CreatePlayerView.
 */
internal fun player9x16VideoEffect(cur: Boolean, vv: MutableState<VideoView?>, paused: MutableState<Boolean>) = PlaybackSync(cur, vv, paused).sync()
internal suspend fun PointerInputScope.player9x16TapHandler(paused: MutableState<Boolean>) = detectPauseTaps(paused)
internal fun player9x16VideoViewFactory(v: LibVideo, ps: PagerState, i: Int, vv: MutableState<VideoView?>) = CreatePlayerView(v, ps, i, vv)

// آخر موضع شوهد فيه كل فيديو (يُحفظ عند الإيقاف)
private val seekMemory = mutableStateMapOf<String, Long>()

/** مشغّل فيديو المكتبة: يعمل ما دام playing ولم يوقفه المستخدم بلمسة، ويقفز إلى seekToMs متى كان موجبًا. */
@Composable
fun VideoPlayer(uri: Uri, loop: Boolean, playing: Boolean, seekToMs: Long, onSought: () -> Unit, modifier: Modifier) {
    // Both states are keyed on the URI, so a new video starts with no view and not paused.
    val vv = remember(uri) { mutableStateOf<VideoView?>(null) }
    val paused = remember(uri) { mutableStateOf(false) }
    AndroidView(factory = { c -> VideoView(c).apply {
        setVideoURI(uri)
        // Looping is set once the player is ready, and playback starts only if playing is true and
        // the user has not paused by tap.
        setOnPreparedListener { mp -> mp.isLooping = loop; if (playing && !paused.value) start() }
    }.also { vv.value = it } }, modifier = modifier.pointerInput(uri) { detectPauseTaps(paused) })
    LaunchedEffect(playing, paused.value, vv.value) {
        // When playback stops or the user pauses, a position past one second is stored for this
        // URI, so a video stopped right away leaves no resume point.
        vv.value?.takeIf { !playing || paused.value }?.currentPosition?.takeIf { it > 1000 }?.let { seekMemory[uri.toString()] = it.toLong() }
        PlaybackSync(playing, vv, paused).sync()
    }
    // Runs again only when seekToMs changes. Values of zero or less do nothing, and after a seek
    // onSought lets the caller acknowledge it.
    LaunchedEffect(seekToMs) { if (seekToMs > 0) { vv.value?.seekTo(seekToMs.toInt()); onSought() } }
}

/** «متابعة من حيث توقفت» لهذا الفيديو. */
@Composable
fun SeekMemory(uri: Uri, onSeek: (Long) -> Unit) {
    // Shows nothing when no position is stored for this URI.
    val pos = seekMemory[uri.toString()] ?: return
    Text("\u200E↺ متابعة من ${fmt(pos.toInt())}", color = gold, fontSize = 12.sp, modifier = Modifier.clickable { onSeek(pos) })
}

/** مدخل المكتبة وبطاقة الامتنان أسفل الرئيسية. */
@Composable
fun HomeLibraryRow() {
    // Two independent flags: each dialog is shown while its flag is true, and its dismiss callback
    // sets the flag back to false.
    var lib by remember { mutableStateOf(false) }
    var grat by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) {
        Row(Modifier.padding(6.dp)) {
            TextButton({ lib = true }, Modifier.weight(1f)) { Text("🎬 مكتبة الفيديوهات") }
            TextButton({ grat = true }, Modifier.weight(1f)) { Text("💌 بطاقة امتنان") }
        }
    }
    if (lib) LibraryDialog { lib = false }
    if (grat) GratitudeDialog { grat = false }
}
