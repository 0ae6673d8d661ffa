/*
 * The trailing action checks f before full, so a non-null progress value wins even when full is
 * true; h is only passed on to the title label.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** One surah row: number, title button and an action that depends on download progress f and whether it is full. */
@Composable
internal fun ColumnScope.PlayerCardContent(
    info: SurahInfo, f: kotlin.Float?, full: Boolean,
    delAsk: androidx.compose.runtime.MutableState<SurahInfo?>,
    scope: kotlinx.coroutines.CoroutineScope, h: Int,
    sizing: androidx.compose.runtime.MutableState<Boolean>,
    sizeAsk: androidx.compose.runtime.MutableState<Pair<SurahInfo, Long>?>,
) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The invisible mark before the number stays in the string, and the fixed 34dp width keeps
        // titles lined up across rows.
        Text("‎" + info.number, color = gold, modifier = Modifier.width(34.dp))
        TextButton(
            onClick = surahClick(scope, info),
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(0.dp),
        ) { SurahButtonLabel(info, full, h) }
        if (f != null) {
            // f is a fraction, so 0.425 becomes 42.5 and is truncated to 42%.
            Text("‎" + (f * 100).toInt() + "%", color = gold, fontSize = 12.sp)
            // remember(info) keeps one removeDownload callback per surah across recompositions.
            TextButton(onClick = remember(info) { removeDownload(info) }) { cancelDownloadLabel() }
        } else if (full) {
            // Keyed on both delAsk and info, so a new state holder or a different surah builds a
            // fresh deleteRequest callback.
            TextButton(onClick = remember(delAsk, info) { deleteRequest(info, delAsk) }) { deleteDownloadLabel() }
        } else {
            // sizeRequest is not remembered, so a new callback is built on every recomposition.
            TextButton(onClick = sizeRequest(scope, sizing, info, sizeAsk)) { downloadLabel() }
        }
    }
}
