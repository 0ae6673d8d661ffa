package co.dalreren.native_

import host.Backend
import host.Driver
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class HomeTest : AppTest() {
    @Test fun signedInHomeShowsTheServersDataAndMovesToTheTabs() {
        Backend.insertRow("video_usage", JSONObject().put("user_id", "00000000-0000-4000-8000-000000000002").put("status", "used"))
        val d = launch()
        d.signIn(); d.exec("tap الرئيسية"); d.exec("wait 0.5")
        d.waitFor("أهلًا، أحمد")
        d.waitFor(" • آية ") // the ayah of the day, with its surah and number
        val t = d.texts() // the free plan's 2 a month, 1 used
        assertEquals(listOf("1", "1", "0"), listOf("المتبقي", "مشاريعي", "فيديوهاتي").map { t[t.indexOf(it) - 1] })
        assertFalse(d.shows("أنشئ فيديوهات قرآنية وشارك الخير"))
        d.exec("swipe up"); d.exec("wait 1")
        d.waitFor("جرّب استوديو الفيديو القرآني وشاركنا رأيك.")
        assertFalse(d.shows("لا توجد إعلانات حاليًا"))
        d.waitFor("باقتك الحالية")
        d.exec("tap \"سورة الفاتحة\"") // a recent project opens in the Studio with its settings
        d.waitForGone("آية اليوم")
        d.waitFor("الآية 1 من 7") // the Studio took the project's settings: Al-Fatiha, ayahs 1 to 7
        assertEquals(null, pendingSettings)
        d.exec("tap الرئيسية"); d.exec("wait 0.5")
        d.exec("tap \"📖 المصحف\""); d.waitFor("(7)")
        d.exec("wait 0.5") // the fade ends and Home leaves; back within it, Home would keep its scroll
        d.exec("tap الرئيسية"); d.exec("wait 0.5")
        d.exec("tap \"اصنع فيديو\""); d.waitForGone("آية اليوم")
        d.waitFor("الآية 1 من 7") // the project's range outlasts the tab changes
    }

    @Test fun signedOutHomeShowsTheBannerUnknownCountsAndTheFallbackCard() {
        Backend.rows("announcements").forEach { it.put("is_active", false) }
        val d = launch()
        d.waitFor("أنشئ فيديوهات قرآنية وشارك الخير")
        d.waitFor("أهلًا بك")
        assertEquals(3, d.texts().count { it == "—" })
        d.exec("swipe up"); d.exec("wait 1")
        d.waitFor("لا توجد إعلانات حاليًا")
        assertFalse(d.shows("باقتك الحالية"))
    }

    @Test fun aFailedCountStaysUnknownWhileTheOthersLoad() {
        Backend.tables.remove("saved_videos")
        val d = launch()
        d.signIn(); d.exec("tap الرئيسية"); d.exec("wait 0.5")
        d.waitFor("مشاريعي"); d.waitFor("أهلًا، أحمد")
        val t = d.texts()
        assertEquals("—", t[t.indexOf("فيديوهاتي") - 1])
        assertEquals("1", t[t.indexOf("مشاريعي") - 1])
        assertEquals("2", t[t.indexOf("المتبقي") - 1])
    }
}
