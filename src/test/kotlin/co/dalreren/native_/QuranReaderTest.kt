/*
 * Drives the reader from the surah list into the last surah and taps play on its second verse.
 * Robolectric's media-player shadow then checks which recitation file the player got, that it
 * started, and that the playing marker goes once the audio ends.
 */
package co.dalreren.native_

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

class QuranReaderTest : AppTest() {
    @Test fun theSurahListOpensVersesAndAVerseTapPlaysItsRecitation() {
        val made = mutableListOf<ShadowMediaPlayer>()
        // Every player the app creates is collected here, so single() fails if the taps made none
        // or more than one.
        ShadowMediaPlayer.setCreateListener { _, s -> made += s }
        val d = launch()
        d.waitFor("المصحف"); d.exec("tap المصحف"); d.exec("wait 0.5")
        d.waitFor("1. سُورَةُ الفاتحة (7)")
        d.exec("scroll \"114. سُورَةُ الناس (6)\"")
        d.exec("tap \"114. سُورَةُ الناس (6)\"")
        d.waitFor("▶")
        d.exec("tap ▶"); d.exec("tap ▶") // ayah 1 now shows ■, so the next ▶ is ayah 2
        val p = made.single()
        assertEquals(DataSource.toDataSource("https://everyayah.com/data/Alafasy_128kbps/114002.mp3"), p.dataSource)
        d.exec("wait 0.3")
        assertEquals(ShadowMediaPlayer.State.STARTED, p.state)
        assertTrue(d.shows("■"))
        d.exec("wait 1") // the 1 s recitation ends and the marker goes
        assertFalse(d.shows("■"))
    }
}
