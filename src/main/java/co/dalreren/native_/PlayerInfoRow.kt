/*
 * Draws a surah's details as one column inside a row, with the name on top and a smaller dimmed
 * line below it. That line joins the English name, the verse count and a saved-status suffix
 * chosen from full and h.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

class PlayerInfoRow(
    private val info: SurahInfo,
    private val full: Boolean,
    private val h: Int
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Column(modifier = Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(text = info.name, fontSize = 17.sp, color = Color.White, textAlign = TextAlign.Start)
            // The left-to-right mark keeps the English name first. full is checked before h, so
            // the partly-saved suffix appears only when full is false and h is positive.
            Text(text = "\u200E${info.english} \u2022 ${info.count} آية${if (full) " \u2022 \u2713 محفوظة" else if (h > 0) " \u2022 جزء محفوظ" else ""}", fontSize = 11.sp, color = dim)
        }
    }
}
