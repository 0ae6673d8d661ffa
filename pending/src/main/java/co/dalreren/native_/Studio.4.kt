package co.dalreren.native_

import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import java.util.Locale
import org.json.JSONObject

/**
 * Does nothing while exporting or when the index is outside history. Otherwise it stops playback
 * and sets lockUntil 1500 ms ahead on the monotonic elapsedRealtime clock.
 */
private fun restoreAt(
    history: SnapshotStateList<String>,
    state: StudioState,
    pl: Pl,
    lockUntil: MutableState<Long>,
    historyIndex: MutableState<Int>,
    at: Int
) {
    if (at >= 0 && at < history.size && !state.exporting) {
        val o = JSONObject(history[at])
        state.stop(pl)
        lockUntil.value = SystemClock.elapsedRealtime() + 1500
        // Compared before load, because load replaces state.surah.
        val same = o.optInt("surah", 1) == state.surah
        state.load(o)
        historyIndex.value = at
        // A different surah loads its verses later, so the saved range is applied once they arrive.
        if (!same && o.optString("range") != "all") {
            state.pendFrom = o.optInt("from", 1)
            state.pendTo = o.optInt("to", 1)
        }
    }
}

/**
 * For example, 125 seconds gives "2:05". Locale.US keeps the digits ASCII.
 */
private fun mmss(seconds: Int): String = String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)

fun StudioState.stop(mp: Pl) { mp.kill(); playing = false; pos = 0; dur = 0 }

fun StudioState.playAt(mp: Pl, i: Int) {
    val sel = selected
    if (sel.isEmpty()) { err = "\u0627\u0644\u0622\u064a\u0627\u062a \u0644\u0645 \u062a\u064f\u062d\u0645\u064e\u0651\u0644 \u0628\u0639\u062f \u0623\u0648 \u0644\u0627 \u064a\u0648\u062c\u062f \u0627\u062a\u0635\u0627\u0644 \u0628\u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a\u060c \u062d\u0627\u0648\u0644 \u0628\u0639\u062f \u062b\u0648\u0627\u0646\u064d"; return }
    err = ""
    // Out-of-range requests are clamped into the selection, so -1 plays the first verse.
    val idx = i.coerceIn(0, sel.size - 1); current = idx
    // Surah and verse numbers are each padded to three digits, so surah 2 verse 7 gives
    // "002007.mp3".
    val url = "https://everyayah.com/data/" + reciter.folder + "/" +
        String.format(Locale.US, "%03d%03d", surah, sel[idx].n) + ".mp3"
    mp.kill(); pos = 0; dur = 0
    // Read after kill, so it is the generation this player belongs to.
    val g = mp.gen
    try {
        val p = MediaPlayer()
        mp.p = p
        p.setAudioAttributes(
            AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build()
        )
        p.setDataSource(DiskCache.pathOrUrl(url))
        // Callbacks from a player that has since been replaced (generation changed) are ignored.
        p.setOnPreparedListener { player ->
            if (mp.gen != g) return@setOnPreparedListener
            mp.ready = true
            try { player.setVolume(volume, volume) } catch (_: Exception) {}
            player.start()
            if (speed != 1f) {
                try { player.playbackParams = PlaybackParams().setSpeed(speed) } catch (_: Exception) {}
            }
            playing = true
        }
        p.setOnCompletionListener {
            if (mp.gen == g) {
                mp.ready = false
                // "ayah" replays the same verse and "range" wraps to the first one. Anything else
                // stops after the last verse.
                if (repeat == "ayah") {
                    playAt(mp, idx)
                } else {
                    val nxt = idx + 1
                    if (nxt < sel.size) playAt(mp, nxt)
                    else if (repeat == "range") playAt(mp, 0)
                    else { playing = false; pos = 0 }
                }
            }
        }
        p.setOnErrorListener { _, what, extra ->
            if (mp.gen == g) {
                playing = false
                mp.ready = false
                err = "\u062a\u0639\u0630\u0631 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0635\u0648\u062a (\u0643\u0648\u062f " +
                    what + "/" + extra +
                    "). \u062a\u0623\u0643\u062f \u0645\u0646 \u0627\u0644\u0625\u0646\u062a\u0631\u0646\u062a \u0623\u0648 \u062c\u0631\u0651\u0628 \u0642\u0627\u0631\u0626\u064b\u0627 \u0622\u062e\u0631."
            }
            // Returning true marks the error handled, so MediaPlayer does not also call the
            // completion listener.
            true
        }
        p.prepareAsync()
    } catch (e: Exception) {
        playing = false
        err = "\u062d\u062f\u062b \u062e\u0637\u0623 \u0623\u062b\u0646\u0627\u0621 \u062a\u0634\u063a\u064a\u0644 \u0627\u0644\u0635\u0648\u062a"
    }
}
