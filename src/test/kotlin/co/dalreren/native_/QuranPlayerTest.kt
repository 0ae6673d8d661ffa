package co.dalreren.native_

import host.Driver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.util.Locale

class QuranPlayerTest : AppTest() {
    private val dir get() = File(ctx.filesDir, "offline/Alafasy_128kbps")

    /** The player tab, with QPlayer and FeedbackPrompt (objects that outlive a test) back at their start. */
    private fun player(): Driver {
        FeedbackPrompt.feature = null // a prompt left by an earlier test's download
        val d = launch()
        QPlayer.stopAll(); QPlayer.dl.clear(); QPlayer.surahs = emptyList()
        QPlayer.reciter = RECITERS.first { it.id == "ar.alafasy" }
        QPlayer.repeat = 0; QPlayer.speed = 1f; QPlayer.sleepAt = 0; QPlayer.err = ""
        QPlayer.allRunning = false; QPlayer.allPaused = false
        d.waitFor("الاستماع"); d.exec("tap الاستماع"); d.exec("wait 0.5")
        d.waitFor("سُورَةُ الفاتحة")
        return d
    }

    private fun playing() = shadowOf(QPlayer.mp).dataSource
    /** Ayah [i] (0-based) is the one sounding; a second play may come from the disk cache rather than the URL. */
    private fun at(i: Int) { assertEquals(i, QPlayer.idx); assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(QPlayer.mp).state) }
    private fun url(s: Int, a: Int) = DataSource.toDataSource("https://everyayah.com/data/Alafasy_128kbps/%03d%03d.mp3".format(Locale.US, s, a))

    @Test fun aSurahPlaysAyahByAyahUnderTheTransportRepeatSpeedAndSleep() {
        val d = player()
        d.exec("tap \"سُورَةُ الفاتحة\"")
        d.waitFor("سُورَةُ الفاتحة • آية \u200E1"); d.exec("wait 0.3")
        assertEquals(url(1, 1), playing()); assertTrue(QPlayer.playing)
        d.exec("wait 1") // the 1 s ayah ends: the next one plays
        at(1)
        d.exec("tap \"التالي ⏭\""); d.exec("wait 0.3")
        at(2)
        d.exec("tap \"⏮ السابق\""); d.exec("wait 0.3")
        at(1)
        d.exec("tap ⏸")
        assertFalse(QPlayer.playing); assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(QPlayer.mp).state)
        d.exec("tap \"تكرار: لا\"")
        assertEquals(1, QPlayer.repeat); assertTrue(d.shows("تكرار الآية"))
        d.exec("tap \"\u200Eالسرعة 1.0x\"")
        assertEquals(1.25f, QPlayer.speed); assertTrue(d.shows("السرعة 1.25x"))
        val paused = QPlayer.mp
        d.exec("tap ▶"); assertEquals(1.25f, Shadow.extract<host.PhonePlayer>(paused).params.speed) // resumes at the new speed
        d.exec("wait 1")
        at(1); assertNotSame(paused, QPlayer.mp) // repeat-ayah plays it again
        d.exec("tap \"مؤقت النوم\"")
        d.waitFor("ينتهي بعد \u200E15 د")
        QPlayer.sleepAt = System.currentTimeMillis() // the 15 minutes are up
        d.exec("wait 0.3")
        assertFalse(QPlayer.playing); assertEquals(0L, QPlayer.sleepAt)
    }

    @Test fun repeatModesAndNextAtTheLastAyah() {
        val d = player()
        d.exec("tap \"سُورَةُ الفاتحة\""); d.exec("wait 0.3")
        QPlayer.playIdx(6); d.exec("wait 0.3")
        val last = QPlayer.mp
        QPlayer.next() // nothing after the last ayah
        assertSame(last, QPlayer.mp); assertEquals(6, QPlayer.idx)
        QPlayer.repeat = 2; d.exec("wait 1")
        assertSame(last, QPlayer.mp) // the last ayah (9 words) lasts longer than the first (4 words, 1 s)
        d.exec("wait 1.4") // repeat-surah wraps to the first ayah
        at(0)
        QPlayer.playIdx(6); QPlayer.repeat = 0; d.exec("wait 2.7") // no repeat: playback ends on the last ayah
        assertEquals(6, QPlayer.idx); assertFalse(QPlayer.playing)
    }

    @Test fun anAyahWhoseAudioFailsIsTriedOnceMoreAfterAWaitThenReported() {
        val d = player()
        dir.mkdirs(); File(dir, "001002.mp3").writeText("not audio") // a damaged download of ayah 2
        d.exec("tap \"سُورَةُ الفاتحة\""); d.exec("wait 1.4") // ayah 1 ends, ayah 2 fails
        val failed = QPlayer.mp
        assertEquals(1, QPlayer.idx); assertEquals(ShadowMediaPlayer.State.ERROR, shadowOf(failed).state)
        d.exec("wait 0.3"); assertSame(failed, QPlayer.mp) // the retry waits
        d.exec("wait 0.5"); assertNotSame(failed, QPlayer.mp); assertEquals(1, QPlayer.idx)
        d.waitFor("تعذر التشغيل")
    }

    @Test fun aDownloadedSurahPlaysFromItsFilesReportsItsSizeAndIsDeleted() {
        val d = player()
        QPlayer.surahs = QPlayer.surahs.take(2) // sizing all 114 takes long under Robolectric's looper
        d.exec("tap تحميل") // Al-Fatiha's row
        d.waitFor("المحفوظ منها: \u200E0.00 ميغابايت"); d.exec("tap \"ابدأ التحميل\"")
        d.waitFor("✓ محفوظة")
        assertEquals((1..7).map { "001%03d.mp3".format(Locale.US, it) }, dir.list()!!.sorted())
        d.exec("tap لاحقاً") // the one-time feedback prompt after the first download
        d.exec("tap \"سُورَةُ الفاتحة\""); d.exec("wait 0.3")
        assertEquals(DataSource.toDataSource(File(dir, "001001.mp3").absolutePath), playing())
        assertTrue(QPlayer.playing)
        d.exec("tap \"تحميل المصحف كامل\"")
        d.waitFor("المحفوظ حاليًا: " + mb(dir.listFiles()!!.sumOf { it.length() }))
        d.exec("tap تراجع")
        d.exec("tap حذف"); d.exec("tap \"تأكيد الحذف\"")
        d.waitForGone("✓ محفوظة")
        assertEquals(0, dir.list()!!.size)
    }

    @Test fun aFailedDownloadShowsTheErrorAndKeepsNothing() {
        val d = player()
        QPlayer.reciter = Reciter("x.none", "قارئ مجهول", "Nobody_64kbps")
        d.exec("tap تحميل"); d.waitFor("ابدأ التحميل"); d.exec("tap \"ابدأ التحميل\"")
        d.waitFor("انقطع تحميل سورة سُورَةُ الفاتحة")
        assertEquals(0, File(ctx.filesDir, "offline/Nobody_64kbps").list().orEmpty().size)
        assertFalse(d.shows("محفوظ"))
    }

    @Test fun aPausedQuranDownloadResumesWhereItStopped() {
        val d = player()
        QPlayer.surahs = QPlayer.surahs.take(2) // Al-Fatiha (7 ayahs) and Al-Baqara (286)
        d.exec("tap \"تحميل المصحف كامل\""); d.waitFor("ابدأ التحميل"); d.exec("tap \"ابدأ التحميل\"")
        d.waitFor("✓ محفوظة", seconds = 60) // Al-Fatiha is whole
        d.exec("tap \"إيقاف مؤقت\"")
        d.waitFor("استئناف")
        val kept = dir.listFiles()!!.associate { it.name to it.lastModified() }
        assertTrue(kept.size in 7 until 293); assertTrue(kept.keys.all { it.endsWith(".mp3") })
        d.exec("tap استئناف")
        d.waitFor("تحميل المصحف كامل", seconds = 120)
        assertEquals(293, dir.list()!!.size); assertFalse(QPlayer.allPaused)
        kept.forEach { (name, t) -> assertEquals(t, File(dir, name).lastModified()) } // nothing fetched twice
    }
}
