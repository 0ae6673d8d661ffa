/*
 * Renders a one-line row label from QPlayer's sleepAt, showing a fixed Arabic text when sleepAt is
 * 0 and remaining minutes otherwise.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class NowPlayingSleepLabel(private val q: QPlayer) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        // Integer division plus one: with 90000 ms left, 90000/60000 + 1 = 2 minutes.
        Text(
            if (q.sleepAt == 0L) "مؤقت النوم"
            else "ينتهي بعد \u200E" + ((q.sleepAt - System.currentTimeMillis()) / 60000 + 1) + " د",
            fontSize = 11.sp,
            maxLines = 1
        )
    }
}
