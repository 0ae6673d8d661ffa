package host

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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The host's part (a phone and its user): runs the app's MainActivity as a user would, on a phone-sized screen, driven by a script:
 *   -Dscript="wait 1; tap Find; type Search Baq; see Al-Baqara; shot target/x.png"   (';' or newlines; '@file' reads a file)
 * Commands: tap <text> | type <label> <text> | append <label> <text> | swipe up|down | wait <seconds> | shot <file.png> | see <text> | screen
 * An argument with spaces may be written in double quotes.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ar-ldrtl-w411dp-h891dp-xxhdpi", shadows = [WavExtractor::class])
@OptIn(ExperimentalComposeUiApi::class)
class Launch {
    @Test
    fun run() {
        LocalHosts.start().use {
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
    fun frame() = run { looper.idle(); scene.render(SystemClock.uptimeMillis() * 1_000_000L) }

    /** A finger tap (PointerType.Touch) at the node's centre. */
    private fun touch(node: SemanticsNode) {
        val c = node.boundsInRoot.center
        scene.sendPointerEvent(PointerEventType.Press, c, type = PointerType.Touch, timeMillis = SystemClock.uptimeMillis())
        scene.sendPointerEvent(PointerEventType.Release, c, type = PointerType.Touch, timeMillis = SystemClock.uptimeMillis())
        frame()
    }

    private fun field(label: String): SemanticsNode =
        nodes().firstOrNull { n -> SemanticsActions.SetText in n.config && label in n.strings() }
            ?: error("no text field labelled '$label' on screen: ${texts()}")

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
                val all = nodes()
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
            "swipe" -> { // a finger drags over the middle of the screen: "swipe up" brings what is below into view
                val r = nodes().first().boundsInRoot
                val dy = (if (rest == "down") 1 else -1) * r.height / 3
                var p = r.center.copy(y = r.center.y - dy / 2)
                val t = SystemClock.uptimeMillis()
                scene.sendPointerEvent(PointerEventType.Press, p, type = PointerType.Touch, timeMillis = t)
                for (i in 1..10) {
                    p = p.copy(y = p.y + dy / 10)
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
                    scene.render(SystemClock.uptimeMillis() * 1_000_000L)
                    done += step
                }
                frame()
            }
            "shot" -> {
                val f = File(rest.ifEmpty { "target/launch.png" })
                f.absoluteFile.parentFile.mkdirs()
                val img = scene.render(SystemClock.uptimeMillis() * 1_000_000L)
                f.writeBytes(img.encodeToData(EncodedImageFormat.PNG)!!.bytes)
                println("shot ${f.path} (${img.width}x${img.height})")
            }
            "see" -> {
                val t = args(rest).joinToString(" ").ifEmpty { rest }
                println("see $t: " + if (texts().any { it.contains(t) }) "yes" else "no")
            }
            "screen" -> println("screen: " + texts().joinToString(" | "))
            else -> error("unknown command: $line")
        }
    }
}

/** `java ... host.LaunchKt` (what exec:exec runs): the Robolectric test above through JUnitCore. */
fun main() {
    val result = JUnitCore().run(Launch::class.java)
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
