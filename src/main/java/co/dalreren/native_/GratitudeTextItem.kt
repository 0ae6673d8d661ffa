/*
 * Draws the first element of a string, list and number triple as one centered, full-width line of
 * 10sp text.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp

private class GratitudeTextItem(private val t: Triple<String, List<String>, Int>) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // maxLines = 1 cuts longer text off rather than wrapping it to a second line.
        Text(t.first, modifier = Modifier.fillMaxWidth(), fontSize = 10.sp, textAlign = TextAlign.Center, maxLines = 1)
    }
}
