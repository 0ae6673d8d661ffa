/*
 * Shows a one-line label for the player's repeat mode, picked from three fixed strings by index.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.RepeatLabel(player: QPlayer) {
    // A repeat value outside 0..2 throws here.
    Text(
        listOf("\u062A\u0643\u0631\u0627\u0631: \u0644\u0627", "\u062A\u0643\u0631\u0627\u0631 \u0627\u0644\u0622\u064A\u0629", "\u062A\u0643\u0631\u0627\u0631 \u0627\u0644\u0633\u0648\u0631\u0629").get(player.repeat),
        fontSize = 11.sp,
        maxLines = 1,
    )
}
