package co.dalreren.native_

import android.os.Looper
import org.robolectric.RuntimeEnvironment
import host.Backend
import host.Driver
import host.LocalHosts
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.time.Duration

/** Runs MainActivity as a user would, against the stand-in hosts with fresh server state. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "ar-ldrtl-w411dp-h891dp-xxhdpi", shadows = [host.WavExtractor::class, host.PhonePlayer::class])
abstract class AppTest {
    private lateinit var hosts: LocalHosts
    val ctx: android.app.Application get() = RuntimeEnvironment.getApplication()

    @Before fun startHosts() {
        hosts = LocalHosts.start()
        host.Device.install()
        Backend.reset()
        Backend.settings.put("splash_enabled", false) // ShellTest shows the splash; the others start straight away
        host.phoneAudio(); host.phoneGraphics(); host.phoneMediaStore()
        FeedbackPrompt.feature = null; FollowPrompt.visible = false // app objects outlive a test too
        Api.logout(ctx) // the object outlives a test in Robolectric's sandbox
    }

    @After fun stopHosts() = hosts.close()

    /** A start of the app; [welcomed] skips the one-time welcome screen. */
    fun launch(welcomed: Boolean = true): Driver {
        if (welcomed) ctx.getSharedPreferences("app", 0).edit().putBoolean("welcomed", true).commit()
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        return Driver(a.composeScene!!).also { it.frame() }
    }

    /** Signs in on the account tab and waits until the sign-in form is gone. */
    fun Driver.signIn(email: String = "user@dalreren.test", pw: String = "user123") {
        waitFor("حسابي"); exec("tap حسابي"); exec("wait 0.5")
        exec("type \"البريد الإلكتروني\" $email"); exec("type \"كلمة المرور\" $pw")
        exec("tap \"دخول بالبريد\""); waitForGone("دخول بالبريد")
    }

    /** Lets the app work (network, delays) until [text] shows, or fails with what is on screen. */
    fun Driver.waitFor(text: String, seconds: Int = 30) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (texts().none { text in it }) {
            assertTrue("'$text' not on screen: ${texts()}", System.currentTimeMillis() < end)
            exec("wait 0.2")
        }
    }

    fun Driver.waitForGone(text: String, seconds: Int = 30) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (texts().any { text in it }) {
            assertTrue("'$text' still on screen: ${texts()}", System.currentTimeMillis() < end)
            exec("wait 0.2")
        }
    }

    fun Driver.shows(text: String) = texts().any { text in it }

    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
}
