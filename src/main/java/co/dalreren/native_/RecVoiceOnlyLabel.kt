package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * fillMaxWidth lets TextAlign.Center centre the label across the full width. Wrapped text would
 * not move.
 */
internal val recVoiceOnlyLabel: @Composable () -> Unit = {
    Text(
        text = "صوتي فقط",
        modifier = Modifier.fillMaxWidth(),
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
