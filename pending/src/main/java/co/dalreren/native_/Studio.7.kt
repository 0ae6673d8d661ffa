package co.dalreren.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Round clickable control with a one-line label, and a dim caption.
private val Dim = Color(0xFF9AB8A8)

/**
 * main selects the gold fill with dark text; maxLines = 1 stops labels wrapping inside the fixed
 * circle.
 */
@Composable
fun Ctl(t: String, main: Boolean, on: () -> Unit) {
    // clip precedes background and clickable, so the fill and the press ripple stay inside the
    // circle, not the 46dp square.
    Box(
        Modifier
            .size(46.dp)
            .clip(CircleShape)
            .background(if (main) Gold else Color(0xFF1B3A32))
            .clickable(onClick = on),
        contentAlignment = Alignment.Center
    ) { Text(t, color = if (main) Color(0xFF071210) else Color(0xFFECEBDC), fontSize = 15.sp, maxLines = 1) }
}

@Composable
fun Lbl(t: String) {
    Text(t, color = Dim, fontSize = 14.sp, modifier = Modifier.padding(top = 14.dp, bottom = 6.dp))
}
