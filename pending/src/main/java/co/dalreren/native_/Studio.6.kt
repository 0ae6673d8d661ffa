package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Player card: position, volume, repeat and speed controls.
@Composable
fun Player(st: StudioState, mp: Pl) {
    val selected = st.selected
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) {
        Column(Modifier.padding(12.dp)) {
            Row {
                // The left-to-right mark keeps the time readout in position-then-duration order
                // when it sits inside right-to-left text.
                Text("\u200e${fmt(st.pos)} / ${fmt(st.dur)}", color = dim, fontSize = 12.sp)
                Spacer(Modifier.weight(1f))
                // The verse index is shown 1-based. The total is held at 1 or more, so an empty
                // selection reads as 1 of 1 rather than 1 of 0.
                Text(
                    "الآية ${st.current + 1} من ${maxOf(1, selected.size)}",
                    color = gold,
                    fontSize = 13.sp,
                )
            }
            Spacer(Modifier.height(8.dp))
            // The controls inside are laid out left-to-right regardless of the app's direction
            CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                PlayerProgress(st, mp)
            }
            if (st.err.isNotEmpty()) {
                Text(st.err, color = Color(0xFFFF8A80), fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("🔊", fontSize = 16.sp)
                Slider(
                    value = st.volume,
                    onValueChange = volumeChanged(st, mp),
                    modifier = Modifier.weight(1f),
                )
                // The slider's default range is 0 to 1, and toInt truncates, so 0.456 shows as
                // 45%.
                Text("${(st.volume * 100).toInt()}%", fontSize = 12.sp)
            }

            Text("التكرار", color = dim, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The keys must equal the values stored in st.repeat. Only the second element of
                // each pair is displayed.
                for ((key, label) in listOf("none" to "بدون", "ayah" to "الآية", "range" to "الاختيار")) {
                    FilterChip(
                        selected = st.repeat == key,
                        onClick = repeatClick(st, key),
                        label = { repeatLabel(label) },
                        modifier = Modifier.weight(1f),
                    )
                }
            }

            Text("سرعة التلاوة", color = dim, fontSize = 12.sp)
            // Six speeds appear as two rows of three. A speed must match one of these floats
            // exactly, otherwise no chip is selected.
            for (row in listOf(listOf(0.5f, 0.75f, 1f), listOf(1.25f, 1.5f, 2f))) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    for (s in row) {
                        FilterChip(
                            selected = st.speed == s,
                            onClick = speedClick(st, s, mp),
                            label = { speedLabel(s) },
                            modifier = Modifier.weight(1f),
                        )
                    }
                }
            }
        }
    }
}
