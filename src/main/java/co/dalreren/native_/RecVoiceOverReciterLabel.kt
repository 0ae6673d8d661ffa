package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

/**
 * It uses the same fillMaxWidth and centring as recVoiceOnlyLabel. Keep both in
 * step so these labels line up.
 */
internal val recVoiceOverReciterLabel: @Composable () -> Unit = {
    Text(
        text = "صوتي + قارئ هادئ",
        modifier = Modifier.fillMaxWidth(),
        fontSize = 12.sp,
        textAlign = TextAlign.Center
    )
}
