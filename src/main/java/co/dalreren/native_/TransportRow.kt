/*
 * Lays out a full-width row of playback controls: previous, play/pause, next and stop, each
 * passing its click straight to QPlayer.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TransportRow(q: QPlayer) {
    // SpaceEvenly spreads the four buttons with equal gaps, including at both ends.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(top = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Previous and next sit on either side of the central play button.
        TextButton(onClick = { q.prev() }) { Text("\u23EE \u0627\u0644\u0633\u0627\u0628\u0642") }
        // This is a fixed 56dp square with zero content padding, so the 24sp glyph fills the
        // button; q.playing picks which glyph it shows.
        Button(
            onClick = { q.toggle() },
            modifier = Modifier.size(56.dp),
            contentPadding = PaddingValues(0.dp),
        ) { Text(if (q.playing) "\u23F8" else "\u25B6", fontSize = 24.sp) }
        TextButton(onClick = { q.next() }) { Text("\u0627\u0644\u062A\u0627\u0644\u064A \u23ED") }
        TextButton(onClick = { q.stopAll() }) { Text("\u23F9 \u0625\u064A\u0642\u0627\u0641") }
    }
}
