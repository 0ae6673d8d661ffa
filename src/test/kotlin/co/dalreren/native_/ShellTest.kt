/*
 * Tests the app's launch path: the welcome screen shown only on first use, a splash whose text and
 * length come from server settings, and the rules by which parseSplash accepts or rejects splash
 * settings. The first two tests launch the app through the driver and wait for on-screen text. The
 * third calls parseSplash directly on JSON built in place.
 */
package co.dalreren.native_

import host.Backend
import org.json.JSONObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ShellTest : AppTest() {
    @Test fun welcomeShowsOnceThenTheTabs() {
        val d = launch(welcomed = false)
        d.waitFor("مرحبًا بك في آية ريلز")
        d.exec("tap ابدأ")
        d.waitFor("حسابي")
        assertFalse(d.shows("مرحبًا بك في آية ريلز"))
        // A second launch, again with welcomed = false, is expected to go straight to the tabs, so
        // the welcome having been seen must persist past the first launch.
        val again = launch(welcomed = false)
        again.waitFor("حسابي")
        assertFalse(again.shows("مرحبًا بك في آية ريلز"))
    }

    @Test fun serverSplashShowsForItsSecondsThenTheApp() {
        // The app reads these settings at launch: the subtitle is the text waited for, and 3 is
        // how many seconds the splash stays.
        Backend.settings.put("splash_enabled", true).put("splash_subtitle", "نسخة تجريبية").put("splash_duration_seconds", 3)
        val d = launch()
        d.waitFor("نسخة تجريبية")
        d.exec("wait 3")
        d.waitFor("حسابي")
        assertFalse(d.shows("نسخة تجريبية"))
    }

    @Test fun unusableSplashSettingsAreSkipped() {
        // Builds settings with splash_enabled already true, plus the given pairs, and parses them.
        fun cfg(vararg kv: Pair<String, Any>) = parseSplash(JSONObject().put("splash_enabled", true).apply { kv.forEach { put(it.first, it.second) } })
        assertTrue(cfg("splash_media_type" to "video", "splash_media_url" to "https://x/a.mp4").usable)
        assertTrue(cfg("splash_media_url" to "https://x/intro.webm?v=1").usable) // type guessed from the URL
        // An image over plain http is rejected even though its type is given.
        assertFalse(cfg("splash_media_type" to "image", "splash_media_url" to "http://x/a.png").usable)
        assertFalse(cfg("splash_media_url" to "https://x/a.png").usable) // no type, not a video: none
        // Without splash_enabled, an https image with its type is still not usable.
        assertFalse(parseSplash(JSONObject().put("splash_media_type", "image").put("splash_media_url", "https://x/a.png")).usable)
        // A 60-second duration comes out as 10, so the duration is expected to be capped at 10
        // seconds.
        assertTrue(cfg("splash_duration_seconds" to 60).seconds == 10f)
    }
}
