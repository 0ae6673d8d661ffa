package co.dalreren.native_

import host.Backend
import host.Driver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test

class StudioTest : AppTest() {
    @Before fun freshStudio() { studioState = null; pendingSettings = null }

    private fun Driver.signIn(email: String = "user@dalreren.test", pw: String = "user123") {
        waitFor("حسابي"); exec("tap حسابي"); exec("wait 0.5")
        exec("type \"البريد الإلكتروني\" $email"); exec("type \"كلمة المرور\" $pw")
        exec("tap \"دخول بالبريد\""); waitForGone("دخول بالبريد")
    }

    private fun Driver.studio() { exec("tap الاستوديو"); exec("wait 0.5"); waitFor("سورة الفاتحة • آية 1") }

    /** Opens a Studio tab (the tab row is below the preview: scroll it into view first). */
    private fun Driver.studioTab(name: String) { exec("swipe up"); exec("swipe up"); exec("wait 1"); exec("tap \"$name\""); exec("wait 0.5") }

    @Test fun aLockedBackgroundShowsTheLockForAFreePlan() {
        Backend.rows("profiles").first { it.optString("email") == "user@dalreren.test" }.put("plan", "free")
        val d = launch(); d.signIn(); d.studio()
        d.studioTab("الخلفية")
        d.waitFor("🎬 أمواج هادئة")
        d.exec("wait 2")
        d.exec("shot target/bg.png")
        println(d.texts())
    }
}
