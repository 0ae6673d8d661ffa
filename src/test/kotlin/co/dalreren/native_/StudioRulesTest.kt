/*
 * Unit tests under Robolectric for the Studio's rules: word ranges and word timing, the entry and
 * exit effect values, undo through studioRestoreAt, opening a project of another surah, the Ideas
 * ranking, and recordings split by taps and stored on the phone. Each test calls the functions
 * directly, without the screen driver. The Ideas test first resets the object's private fields by
 * reflection, because the object keeps them from one test to the next.
 */
package co.dalreren.native_

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import android.os.SystemClock

/** The rules the Studio's preview, undo, ideas and recordings rest on. */
@RunWith(RobolectricTestRunner::class)
class StudioRulesTest {
    /**
     * A getter, so each use reads the application that Robolectric set up for the running test.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Test fun wordsAreSpacedRangesTimedByWeightOrBySegments() {
        // Ranges are inclusive letter indices, and the double space yields no empty word: the
        // letters of the three words sit at 0–1, 3–4 and 7–10.
        assertEquals(listOf(0..1, 3..4, 7..10), wordRanges("قل هو  الله"))
        // weights 3 and 1 (letters) over 4 s: the first word until 3 s
        assertEquals(0, wordIndexAt("ججج د", 2.9, 4.0)); assertEquals(1, wordIndexAt("ججج د", 3.1, 4.0))
        // Times before the start or past the end clamp to the first or last word.
        assertEquals(0, wordIndexAt("ججج د", -1.0, 4.0)); assertEquals(1, wordIndexAt("ججج د", 9.0, 4.0))
        // Empty text or a zero duration gives -1, meaning no word.
        assertEquals(-1, wordIndexAt("", 1.0, 4.0)); assertEquals(-1, wordIndexAt("ججج", 1.0, 0.0))
        // segments [word, startMs]: words numbered from 1; a token with no letter never starts
        assertEquals(listOf(0.0, 1.2, Double.MAX_VALUE, 2.5), wordStartsFor("بسم الله ۝ الرحمن", listOf(intArrayOf(1, 0), intArrayOf(2, 1200), intArrayOf(3, 2500))))
        // One segment for two words gives null.
        assertNull(wordStartsFor("بسم الله", listOf(intArrayOf(1, 0)))) // count mismatch
        // Two segments, but word 2 never appears, which also gives null.
        assertNull(wordStartsFor("بسم الله", listOf(intArrayOf(1, 0), intArrayOf(1, 500)))) // an index missing
        // At 2.0 s the latest start not after it is 1.2, so the answer is word index 1; the
        // MAX_VALUE entry is never reached.
        assertEquals(1, wordIdxFromStarts(listOf(0.0, 1.2, Double.MAX_VALUE, 2.5), 2.0))
    }

    @Test fun entryAndExitEffectsFollowTheAyahsTime() {
        assertEquals(Fx(), fxCalc("fadeSlide", "fade", 1.0, 0.0))
        // At 0 s, a fadeSlide entry starts invisible and 45 down; by 0.6 s it is fully shown and
        // back in place.
        assertEquals(0f, fxCalc("fadeSlide", "none", 0.0, 5.0).opacity)
        assertEquals(45f, fxCalc("fadeSlide", "none", 0.0, 5.0).translateY)
        assertEquals(0.875f, fxCalc("fadeSlide", "none", 0.25, 5.0).opacity, 1e-6f)
        assertEquals(Fx(opacity = 1f), fxCalc("fadeSlide", "none", 0.6, 5.0))
        assertEquals(1f, fxCalc("none", "none", 0.0, 5.0).opacity)
        assertEquals(0.75f, fxCalc("none", "fade", 3.0 - 0.225, 3.0).opacity, 1e-6f) // halfway through the 0.45 s exit
        assertEquals(1f, fxCalc("none", "fade", 0.95, 1.0).opacity) // too short an ayah for an exit
        // Halfway through a slideUp exit the text has risen 15.
        assertEquals(-15f, fxCalc("none", "slideUp", 3.0 - 0.225, 3.0).translateY, 1e-3f)
    }

    @Test fun undoRestoresASnapshotAndKeepsTheRangeOfAnotherSurah() {
        val st = StudioState(); val mp = Pl()
        // The history starts with a snapshot of the default state at index 0.
        val hist = mutableStateListOf(snapDo(st))
        st.surah = 2; st.range = "range"; st.from = 3; st.to = 5; st.fontIdx = 4; hist.add(snapDo(st))
        // hi is the current history index, and lock is an elapsed-realtime deadline.
        val hi = mutableStateOf(1); val lock = mutableStateOf(0L)
        studioRestoreAt(hist, st, mp, lock, hi, 0)
        assertEquals(1, st.surah); assertEquals("single", st.range); assertEquals(0, st.fontIdx); assertEquals(0, hi.value)
        assertTrue(lock.value > SystemClock.elapsedRealtime()) // its own change is not a new snapshot
        studioRestoreAt(hist, st, mp, lock, hi, 1)
        assertEquals(2, st.surah); assertEquals(4, st.fontIdx)
        // Surah 2's range cannot be applied until its ayahs are loaded, so it is held in pendFrom
        // and pendTo.
        assertEquals(3 to 5, st.pendFrom to st.pendTo) // applied once surah 2's ayahs arrive
        // While exporting, a restore changes nothing, so surah 2 stays.
        st.exporting = true; studioRestoreAt(hist, st, mp, lock, hi, 0); assertEquals(2, st.surah)
        // Index 2 is past the two snapshots, and hi stays at 1.
        st.exporting = false; studioRestoreAt(hist, st, mp, lock, hi, 2); assertEquals(1, hi.value)
    }

    @Test fun openingAProjectOfAnotherSurahWaitsForItsAyahs() {
        val st = StudioState()
        // The project is of surah 1, the same surah as a fresh state, so nothing is left pending.
        st.openProject { loadSite(org.json.JSONObject().put("surah", 1).put("ayahStart", 2).put("ayahEnd", 4)) }
        assertEquals(0, st.pendTo) // same surah: the range stands
        st.openProject { loadSite(org.json.JSONObject().put("surah", 3).put("ayahStart", 2).put("ayahEnd", 4)) }
        assertEquals(2 to 4, st.pendFrom to st.pendTo)
    }

    @Test fun ideasRankWholeKeywordsFirstAndRotateByOffset() {
        // Ideas is an object whose cached data outlives a test; clearing the cache makes this
        // first search read the data and expand its words afresh.
        for ((f, v) in listOf("all" to null, "relatedByKeyword" to emptyMap<String, List<String>>())) // nothing read yet
            Ideas::class.java.getDeclaredField(f).apply { isAccessible = true }.set(Ideas, v)
        assertEquals(20 to 114, Ideas.recommend(ctx, "امتحان", 0).first().idea.let { it.surah to it.ayah }) // a first search expands its words
        val a = Ideas.recommend(ctx, "الصبر", 0)
        assertEquals("patience", a.first().idea.category)
        // At most five results, with no surah and ayah pair appearing twice.
        assertTrue(a.size <= 5 && a.map { "${it.idea.surah}:${it.idea.ayah}" }.toSet().size == a.size)
        // Offset 1 rotates the results by one: its first result is the second result at offset 0.
        assertEquals(a.drop(1).first().idea.id, Ideas.recommend(ctx, "الصبر", 1).first().idea.id)
        assertTrue(Ideas.recommend(ctx, "يوم الجمعة", 0).all { it.idea.category == "friday" })
        // A blank topic and a topic with no match both give no ideas.
        assertTrue(Ideas.recommend(ctx, "   ", 0).isEmpty())
        assertTrue(Ideas.recommend(ctx, "الطقس", 0).isEmpty())
    }

    @Test fun recordingsSplitByTapsNudgeWithinBoundsAndGoRoundTheDisk() {
        // At 2 bytes per sample this is 320000 bytes, which saveRec later reports as 10.0 seconds.
        val pcm = ByteArray(16000 * 2 * 10) // 10 s at 16 kHz
        val ayahs = listOf(Ayah(1, "بسم الله"), Ayah(2, "الحمد لله رب"), Ayah(3, "الرحمن"))
        fun List<Double>.r2() = map { Math.round(it * 100) / 100.0 }
        // A single tap at 4.0 s ends ayah 1 there.
        val r = buildRec(pcm, 16000, ayahs, "ayah", listOf(Triple(1, -1, 4.0)), false)
        assertEquals(listOf(4.0, 2.67, 3.33), r.durs.r2()) // ayah 3 untapped: it starts at 2/3 of the time
        // A second tap only 0.1 s later still gives ayah 2 0.2 s, and ayah 3 takes the remaining
        // 5.8 of the 10 s.
        assertEquals(listOf(4.0, 0.2, 5.8), buildRec(pcm, 16000, ayahs, "ayah", listOf(Triple(1, -1, 4.0), Triple(2, -1, 4.1)), false).durs.r2())
        // Moving ayah 2's start back 0.25 s gives 3.75 to ayah 1 and 2.67 + 0.25 = 2.92 to ayah 2,
        // while ayah 3 is unchanged.
        assertEquals(listOf(3.75, 2.92, 3.33), r.nudge(1, -0.25).durs.r2())
        assertEquals(r, r.nudge(0, 1.0)) // the first ayah always starts at 0
        // Ayah 3 cannot start before 4.0 + 0.3 = 4.3 s, which leaves 0.3 for ayah 2 and 10 − 4.3 =
        // 5.7 for ayah 3.
        assertEquals(listOf(4.0, 0.3, 5.7), r.nudge(2, -9.0).durs.r2()) // held 0.3 s after the ayah before
        val id = saveRec(ctx, r, 1, "تجربة", listOf(1, 2, 3))
        val saved = listRecs(ctx).single()
        assertEquals(id, saved.id); assertEquals(1, saved.surah); assertEquals(10.0, saved.seconds, 1e-9)
        val back = loadRec(ctx, id)!!
        // No segments were given, so every word-start list comes back null.
        assertEquals(r.durs, back.durs); assertEquals(listOf(null, null, null), back.wordStarts)
        delRec(ctx, id); assertTrue(listRecs(ctx).isEmpty())
    }
}
