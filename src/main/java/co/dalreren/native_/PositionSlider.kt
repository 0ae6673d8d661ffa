/*
 * Draws a seek bar for QPlayer that follows playback, but shows the dragged value while the user
 * drags and seeks only once, on release.
 */
package co.dalreren.native_

import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun PositionSlider(q: QPlayer, drag: MutableState<Float?>) {
    // Position over duration, e.g. 30000/120000 gives 0.25; zero duration gives 0.
    val frac = drag.value ?: if (q.durMs > 0) (q.posMs.toFloat() / q.durMs).coerceIn(0f, 1f) else 0f
    Slider(
        value = frac,
        onValueChange = { drag.value = it },
        onValueChangeFinished = {
            drag.value?.let { q.seekTo(it) }
            drag.value = null
        },
        enabled = q.durMs > 0,
        colors = SliderDefaults.colors(thumbColor = Gold, activeTrackColor = Gold),
    )
}
