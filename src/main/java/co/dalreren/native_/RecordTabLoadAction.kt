/*
 * Loads a saved recording into the shared studio state, then moves the tab to phase 2. If the load
 * fails, it shows only an error message.
 */
package co.dalreren.native_

import android.content.Context
import android.media.MediaPlayer
import androidx.compose.runtime.MutableState

/** Loads a saved recording into the editor, the click handler in `RecordTab`. */
internal class RecordTabLoadAction(
    private val ctx: Context,
    private val sv: SavedRec,
    private val st: StudioState,
    private val playerState: MutableState<MediaPlayer?>,
    private val pposState: MutableState<Double>,
    private val msgState: MutableState<String>,
    private val phaseState: MutableState<Int>,
) : () -> Unit {
    override fun invoke() {
        // Releases the previous preview before loading so that two players never exist at once. A
        // failed release is ignored.
        try { playerState.value?.release() } catch (_: Exception) {}
        playerState.value = null
        pposState.value = -1.0
        val r = loadRec(ctx, sv.id)
        if (r == null) {
            msgState.value = "تعذر فتح التسجيل"
        } else {
            st.rec = r; st.recId = sv.id
            st.recSurah = sv.surah; st.recAyahs = sv.ayahs; st.recMix = r.mixReciter; st.useRec = true
            // If the surah is already selected, the range applies at once. Otherwise it is stored
            // as pending and the surah switches. `first()` throws if `ayahs` is empty.
            if (st.surah == sv.surah) { st.range = "range"; st.from = sv.ayahs.first(); st.to = sv.ayahs.last() }
            else { st.pendFrom = sv.ayahs.first(); st.pendTo = sv.ayahs.last(); st.surah = sv.surah }
            phaseState.value = 2
            msgState.value = ""
        }
    }
}
