package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal class SelectSuggestionAction(
    private val st: StudioState,
    private val s: Suggestion,
    private val sc: CoroutineScope,
    private val msg: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // Another surah: the ayah waits in pendFrom/pendTo until that surah's verses load.
        if (st.surah != s.idea.surah) { st.pendFrom = s.idea.ayah; st.pendTo = s.idea.ayah }
        st.surah = s.idea.surah
        msg.value = "تم اختيار الآية، جارٍ تحميلها…"
        // Polls every 100 ms, 80 times, so 8 seconds at most.
        sc.launch {
            // Wait up to 8 seconds for the surah's ayahs to load
            var i = 0
            while (i < 80) {
                // Stops early only if the surah is still the chosen one, its verses have loaded and the ayah is there.
                if (st.surah == s.idea.surah && st.pendTo == 0 && st.ayahs.any { it.n == s.idea.ayah }) break
                delay(100); i++
            }
            // Checked again after the loop, which may have timed out.
            val found = st.surah == s.idea.surah && st.ayahs.any { it.n == s.idea.ayah }
            if (found) { st.range = "single"; st.from = s.idea.ayah; st.to = s.idea.ayah; st.current = 0; msg.value = "تم اختيار الآية في الاستوديو" }
            else msg.value = "تعذر تحميل الآية"
        }
    }
}
