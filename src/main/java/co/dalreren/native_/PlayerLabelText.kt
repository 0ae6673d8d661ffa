/*
 * Shows a fixed label as 12 sp text that fills the available width and is centered horizontally
 * within it.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

internal class PlayerLabelText(private val label: String) {
    @Composable
    operator fun invoke() {
        Text(label, Modifier.fillMaxWidth(), fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
