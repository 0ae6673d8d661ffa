/*
 * Reads the state for items[i] from QPlayer and wraps PlayerCardContent in a full-width card,
 * which takes a different colour when QPlayer.surah equals this number.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/** One card in the surah list, highlighted when it is the current surah. */
@Composable
internal fun LazyItemScope.SurahItem(
    i: Int,
    items: List<SurahInfo>,
    delAsk: androidx.compose.runtime.MutableState<SurahInfo?>,
    sc: kotlinx.coroutines.CoroutineScope,
    sizing: androidx.compose.runtime.MutableState<Boolean>,
    sizeAsk: androidx.compose.runtime.MutableState<Pair<SurahInfo, Long>?>,
) {
    val info = items[i]
    // A surah with no entry in QPlayer.have counts as zero held.
    val h = QPlayer.have[info.number] ?: 0
    // Full once held reaches count, e.g. 7 of 7; a value above count also counts as full.
    val full = h >= info.count
    // Null when there is no entry, which makes the row show download or delete instead of
    // progress.
    val f = QPlayer.dl[info.number]
    Card(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        colors = CardDefaults.cardColors(containerColor = if (QPlayer.surah == info.number) Color(0xFF1B2E26) else card),
    ) { PlayerCardContent(info, f, full, delAsk, sc, h, sizing, sizeAsk) }
}
