/*
 * Shows the player's current speed as a one-line label ending in x, such as 1.25x or 1.0x.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.SpeedLabel(player: QPlayer) {
    Text(
        "\u200E\u0627\u0644\u0633\u0631\u0639\u0629 ${player.speed}x",
        fontSize = 11.sp,
        maxLines = 1,
    )
}
