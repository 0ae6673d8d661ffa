package host

import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.os.SystemClock
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import co.dalreren.native_.MainActivity
import org.jetbrains.skia.EncodedImageFormat
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The host's part (a phone and its user): runs the app's MainActivity as a user would, on a phone-sized screen, driven by a script:
 *   -Dscript="wait 1; tap Find; type Search Baq; see Al-Baqara; shot target/x.png"   (';' or newlines; '@file' reads a file)
 * Commands: tap <text> | type <label> <text> | append <label> <text> | swipe up|down | swipe left|right <text> | scroll <text> | wait <seconds> | shot <file.png> | see <text> | screen
 *   | switch <label> [n] (flips the switch on the label's row, the n-th such row) | alarm (the next scheduled alarm goes off) | notifications (lists them)
 *   | grant <PERMISSION> (the user allows it in the phone's settings, e.g. grant POST_NOTIFICATIONS)
 *   | time <HH:MM> (sets the open time picker and presses OK) | telegram <username> (opens the bot link the app last
 *   opened in Telegram as @username and presses Start)
 *   | pick <file> (the next system file picker the app opens answers with this file, as a user choosing it there)
 * An argument with spaces may be written in double quotes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ar-ldrtl-w411dp-h891dp-xxhdpi", shadows = [WavExtractor::class, PhonePlayer::class])
@OptIn(ExperimentalComposeUiApi::class)
class Launch {
    @Test
    fun run() {
        LocalHosts.start().use {
            phoneAudio(); phoneMicrophone(); phoneGraphics(); phoneMediaStore()
            Device.install()
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val scene = activity.composeScene ?: error("MainActivity did not setContent")
            val dm = activity.resources.displayMetrics
            println("screen ${dm.widthPixels}x${dm.heightPixels} px, density ${dm.density}")
            val src = System.getProperty("script").orEmpty().ifBlank { DEMO }
            val text = if (src.startsWith("@")) File(src.substring(1)).readText() else src
            val driver = Driver(scene)
            driver.frame()
            for (line in text.split(';', '\n').map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
                println("> $line")
                driver.exec(line)
            }
            println("screen: " + driver.texts().joinToString(" | "))
            activity.finish()
        }
    }

    companion object {
        const val DEMO = "wait 3; shot target/launch.png"
    }
}

@OptIn(ExperimentalComposeUiApi::class)
class Driver(private val scene: ImageComposeScene) {
    private val looper = shadowOf(Looper.getMainLooper())

    /** Runs due main-looper work and draws one frame at Robolectric's clock. */
    fun frame() { looper.idle(); scene.render(SystemClock.uptimeMillis() * 1_000_000L).close() } // a frame's image holds native memory

    /** A finger tap (PointerType.Touch) at the node's centre, scrolled into view first as a user's swipe would. */
    private fun touch(node: SemanticsNode) {
        fun centreY() = node.positionInRoot.y + node.size.height / 2f // unclipped, unlike boundsInRoot
        var p = node.parent
        while (p != null) {
            val box = p.boundsInRoot
            val scroll = p.config.getOrNull(SemanticsActions.ScrollBy)?.action
            if (scroll != null && centreY() !in box.top..box.bottom) { scroll(0f, centreY() - box.center.y); exec("wait 0.6") }
            p = p.parent
        }
        val c = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, c, type = PointerType.Touch, timeMillis = SystemClock.uptimeMillis())
        scene.sendPointerEvent(PointerEventType.Release, c, type = PointerType.Touch, timeMillis = SystemClock.uptimeMillis())
        frame()
    }

    /** The text field with that label, else the first one below a caption showing it (a field with no label of its own). */
    private fun field(label: String): SemanticsNode = nodes().let { all ->
        all.firstOrNull { n -> SemanticsActions.SetText in n.config && label in n.strings() }
            ?: all.firstOrNull { label in it.strings() }?.let { cap ->
                all.filter { SemanticsActions.SetText in it.config && it.positionInRoot.y > cap.positionInRoot.y }.minByOrNull { it.positionInRoot.y } }
            ?: error("no text field labelled '$label' on screen: ${texts()}")
    }

    private fun nodes(): List<SemanticsNode> = scene.semanticsOwners.flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }

    private fun SemanticsNode.strings(): List<String> =
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun texts(): List<String> = nodes().flatMap { it.strings() }.filter { it.isNotBlank() }

    private fun args(rest: String): List<String> =
        Regex("\"([^\"]*)\"|(\\S+)").findAll(rest).map { it.groupValues[1].ifEmpty { it.groupValues[2] } }.toList()

    fun exec(line: String) {
        val cmd = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (cmd) {
            "tap" -> {
                val target = args(rest).joinToString(" ").ifEmpty { rest }
                // the topmost layer first (an open dialog over the screen), as a finger meets it
                val all = scene.semanticsOwners.reversed().flatMap { it.getAllSemanticsNodes(mergingEnabled = true) }
                val node = all.firstOrNull { it.strings().contains(target) && SemanticsActions.OnClick in it.config }
                    ?: all.firstOrNull { it.strings().contains(target) }
                    ?: all.firstOrNull { n -> n.strings().any { it.contains(target) } }
                    ?: error("tap: no '$target' on screen: ${texts()}")
                touch(node)
            }
            "type" -> {
                val a = args(rest)
                val label = a.first()
                val value = a.drop(1).joinToString(" ")
                field(label).config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(value))
                frame()
            }
            "append" -> { // tap the field (focus), then insert at the cursor, as a keyboard's text commit does
                val a = args(rest)
                val label = a.first()
                val value = a.drop(1).joinToString(" ")
                touch(field(label))
                field(label).config[SemanticsActions.InsertTextAtCursor].action!!.invoke(AnnotatedString(value))
                frame()
            }
            "scroll" -> { // a finger swipes the first scrollable list on, most of a screen at a time, until <text> shows whole
                val t = args(rest).joinToString(" ").ifEmpty { rest }
                repeat(300) {
                    val n = nodes().firstOrNull { SemanticsActions.ScrollBy in it.config } ?: error("scroll: nothing scrolls: ${texts()}")
                    val box = n.boundsInRoot
                    if (nodes().any { m -> m.strings().any { t in it } && m.boundsInRoot.let { it.top >= box.top && it.bottom <= box.bottom } }) return
                    n.config[SemanticsActions.ScrollBy].action!!.invoke(0f, n.boundsInRoot.height * 0.8f)
                    exec("wait 1")
                }
                error("scroll: no '$t' at the end: ${texts()}")
            }
            "swipe" -> { // a finger drags over the middle of the screen: "swipe up" brings what is below into view;
                // "swipe left|right <text>": sideways along the row showing <text> (e.g. a row of tabs), "right" moves its content right
                val a = args(rest)
                val side = a.first() == "left" || a.first() == "right"
                val r = if (!side || a.size < 2) nodes().first().boundsInRoot
                    else (nodes().firstOrNull { it.strings().contains(a.drop(1).joinToString(" ")) } ?: error("swipe: no '${a.drop(1)}' on screen")).boundsInRoot
                val w = nodes().first().boundsInRoot.width
                val dy = if (side) 0f else (if (rest == "down") 1 else -1) * r.height / 3
                val dx = if (!side) 0f else (if (a.first() == "right") 1 else -1) * w / 2
                var p = androidx.compose.ui.geometry.Offset(if (side) w / 2 - dx / 2 else r.center.x, r.center.y - dy / 2)
                val t = SystemClock.uptimeMillis()
                scene.sendPointerEvent(PointerEventType.Press, p, type = PointerType.Touch, timeMillis = t)
                for (i in 1..10) {
                    p = p.copy(x = p.x + dx / 10, y = p.y + dy / 10)
                    scene.sendPointerEvent(PointerEventType.Move, p, type = PointerType.Touch, timeMillis = t + i * 30)
                }
                scene.sendPointerEvent(PointerEventType.Release, p, type = PointerType.Touch, timeMillis = t + 330)
                frame()
            }
            "wait" -> {
                val ms = ((rest.toDoubleOrNull() ?: 1.0) * 1000).toLong()
                var done = 0L
                while (done < ms) {
                    val step = minOf(100L, ms - done)
                    Thread.sleep(step)                       // real time in step with the clock: the app measures both
                    looper.idleFor(Duration.ofMillis(step))  // Robolectric's clock: delay(), posted results
                    scene.render(SystemClock.uptimeMillis() * 1_000_000L).close()
                    done += step
                }
                frame()
            }
            "shot" -> {
                val f = File(rest.ifEmpty { "target/launch.png" })
                f.absoluteFile.parentFile.mkdirs()
                val img = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
                f.writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                println("shot ${f.path} (${img.width}x${img.height})"); img.close()
            }
            "see" -> {
                val t = args(rest).joinToString(" ").ifEmpty { rest }
                println("see $t: " + if (texts().any { it.contains(t) }) "yes" else "no")
            }
            "screen" -> println("screen: " + texts().joinToString(" | "))
            "switch" -> {
                val a = args(rest)
                val nth = a.last().toIntOrNull()?.takeIf { a.size > 1 } // switch "<label>" 2: the second row so labelled
                val label = (if (nth != null) a.dropLast(1) else a).joinToString(" ")
                val row = nodes().filter { label in it.strings() }.getOrNull((nth ?: 1) - 1) ?: error("switch: no '$label' on screen: ${texts()}")
                val y = row.positionInRoot.y + row.size.height / 2f
                touch(nodes().firstOrNull { n -> SemanticsProperties.ToggleableState in n.config &&
                    y in n.positionInRoot.y..n.positionInRoot.y + n.size.height } ?: error("switch: none beside '$label'"))
            }
            "alarm" -> {
                val am = RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)!!
                val next = shadowOf(am).peekNextScheduledAlarm() ?: error("alarm: none scheduled")
                if (next.interval == 0L) am.cancel(next.operation!!) // a one-off alarm is gone once it went off
                next.operation!!.send(); frame()
            }
            "pick" -> {
                val f = File(rest).absoluteFile
                if (!f.isFile) error("pick: no file $f")
                androidx.activity.compose.ActivityResultHost.answer = { i ->
                    if (i.action != android.content.Intent.ACTION_GET_CONTENT) null
                    else { androidx.activity.compose.ActivityResultHost.answer = null
                        android.app.Activity.RESULT_OK to android.content.Intent().setData(android.net.Uri.fromFile(f)) }
                }
            }
            "grant" -> shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.$rest")
            "notifications" -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java)).allNotifications
                .forEach { println("notification: " + it.extras.getCharSequence("android.title") + " | " + it.extras.getCharSequence("android.text")) }
            // ---- what the phone does by itself: time <HH:MM> (the open time picker is set and OK pressed) | alarms (lists the
            // scheduled ones) | boot (a restart: alarms and notifications are gone, then BOOT_COMPLETED) | widget [tap] (the ayah
            // widget on the home screen updates and prints its texts; tap: a finger on it) | push <title> <body> (a Firebase
            // message with a notification part; push alone: an empty one) | push data <key=value>... (a data message)
            "time" -> {
                val d = org.robolectric.shadows.ShadowDialog.getLatestDialog() as? android.app.TimePickerDialog
                if (d == null || !d.isShowing) error("time: no time picker open")
                val (h, m) = rest.split(':').map { it.trim().toInt() }
                d.updateTime(h, m)
                d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick(); frame()
            }
            "alarms" -> shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager::class.java)).scheduledAlarms.forEach { a ->
                val i = a.operation?.let { shadowOf(it).savedIntent }
                println("alarm: " + java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US).format(a.triggerAtMs) +
                    (if (a.intervalMs > 0) " every ${a.intervalMs / 60_000} min" else "") + " -> " + i?.component?.shortClassName +
                    (i?.extras?.let { e -> " " + e.keySet().joinToString { "$it=${e.get(it)}" } } ?: ""))
            }
            "boot" -> {
                val app = RuntimeEnvironment.getApplication()
                val am = app.getSystemService(AlarmManager::class.java)!!
                shadowOf(am).scheduledAlarms.forEach { a -> a.operation?.let { am.cancel(it) } }
                app.getSystemService(NotificationManager::class.java)!!.cancelAll()
                app.sendBroadcast(android.content.Intent(android.content.Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName)); frame()
            }
            "widget" -> {
                val app = RuntimeEnvironment.getApplication()
                val awm = android.appwidget.AppWidgetManager.getInstance(app)
                val cn = android.content.ComponentName(app, co.dalreren.native_.AyahWidget::class.java)
                val ids = awm.getAppWidgetIds(cn).takeIf { it.isNotEmpty() } ?: intArrayOf(1) // the first time the user places it
                val w = shadowOf(awm)
                if (rest == "tap") {
                    w.getViewFor(ids[0]).findViewById<android.view.View>(co.dalreren.native_.R.id.root)!!.performClick(); frame()
                    println("widget tap opens " + shadowOf(app).peekNextStartedActivity()?.component?.shortClassName)
                }
                else {
                    ids.forEach { w.bindAppWidgetId(it, cn) } // the host shows what this update sends
                    app.sendBroadcast(android.content.Intent(android.appwidget.AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(cn)
                        .putExtra(android.appwidget.AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
                    val end = System.currentTimeMillis() + 15_000
                    while (ids.any { w.getViewFor(it) == null } && System.currentTimeMillis() < end) exec("wait 0.1")
                    for (id in ids) w.getViewFor(id)?.let { v -> println("widget: " + listOf(co.dalreren.native_.R.id.wtext, co.dalreren.native_.R.id.wref)
                        .joinToString(" | ") { v.findViewById<android.widget.TextView>(it)!!.text }) }
                }
            }
            "push" -> {
                val a = args(rest)
                val msg = if (a.firstOrNull() == "data") com.google.firebase.messaging.RemoteMessage(a.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') })
                    else com.google.firebase.messaging.RemoteMessage(notification = if (a.isEmpty()) null
                        else com.google.firebase.messaging.RemoteMessage.Notification(a[0].ifEmpty { null }, a.getOrNull(1)?.ifEmpty { null }))
                val svc = Robolectric.buildService(co.dalreren.native_.PushSvc::class.java).create()
                svc.get().onMessageReceived(msg); svc.destroy(); frame()
            }
            "telegram" -> {
                val app = RuntimeEnvironment.getApplication()
                val link = generateSequence { shadowOf(app).nextStartedActivity }.mapNotNull { it.dataString }.lastOrNull { "//t.me/" in it }
                    ?: error("telegram: the app opened no bot link")
                TelegramHost.follow(link, rest); frame()
            }
            // ---- end of what the phone does by itself
            else -> error("unknown command: $line")
        }
    }
}

/**
 * The phone's media player (Robolectric's ShadowMediaPlayer): a data source (a file or an https URL) prepares after
 * 100 ms and plays for the true length of its WAV audio, then completes; a missing file is refused at setDataSource,
 * and a source that is not WAV audio (a damaged file, a URL that fails) prepares and then reports an error as it starts.
 */
fun phoneAudio() = ShadowMediaPlayer.setMediaInfoProvider { ds ->
    val src = DataSource::class.java.getDeclaredField("dataSource").apply { isAccessible = true }.get(ds) as String
    val bytes = try { if (src.startsWith("/")) File(src).readBytes() else java.net.URL(src).readBytes() } catch (e: Exception) { null }
    fun le32(i: Int) = (0..3).sumOf { (bytes!![i + it].toInt() and 0xff) shl (8 * it) }
    if (src.startsWith("/") && !File(src).exists()) null
    else if (bytes == null || bytes.size < 44 || String(bytes, 0, 4) != "RIFF") ShadowMediaPlayer.MediaInfo(1000, 100)
        .apply { scheduleErrorAtOffset(1, android.media.MediaPlayer.MEDIA_ERROR_UNKNOWN, android.media.MediaPlayer.MEDIA_ERROR_MALFORMED) }
    else ShadowMediaPlayer.MediaInfo(((bytes.size - 44) * 1000L / le32(28)).toInt(), 100)
}

/** `java ... host.LaunchKt` (what exec:exec runs): the Robolectric test above through JUnitCore. */
fun main() {
    val result = JUnitCore().run(Launch::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
