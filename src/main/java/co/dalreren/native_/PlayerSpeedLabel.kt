/*
 * Shows a speed value as full-width, centered 12 sp text with an "x" suffix.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import java.util.Locale

internal class PlayerSpeedLabel(private val speed: Float) {
    @Composable
    operator fun invoke() {
        // For example, 1.0 gives "1x", 1.5 gives "1.5x" and 1.25 stays "1.25x".
        val txt = String.format(Locale.US, "%.2fx", speed).replace(".00x", "x").replace("0x", "x")
        Text(txt, Modifier.fillMaxWidth(), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
