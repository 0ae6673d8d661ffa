package co.dalreren.native_

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

// ───────────────────────────── Reusable parts ─────────────────────────────

/** Numeric-only field. Clamps to [1,max]. */
@Composable
fun NumField(v: Int, max: Int, set: (Int) -> Unit) {
    // Clearing the field or typing a number too large for Int gives null, so set is never called
    // and the field shows v again. Input "0" becomes 1, and "1a2" becomes 12 before clamping. max
    // must be at least 1, or coerceIn throws.
    OutlinedTextField(
        value = v.toString(),
        onValueChange = { it.filter(Char::isDigit).toIntOrNull()?.let { n -> set(n.coerceIn(1, max)) } },
        modifier = Modifier.fillMaxWidth(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
}

/** Simple reciter list; the selected reciter is highlighted. */
@Composable
fun ReciterTab(st: StudioState, mp: Pl) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // While playing, picking a reciter calls playAt again at st.current with the new reciter.
        // When stopped, only the selection changes.
        RECITERS.forEach { r ->
            Card(
                modifier = Modifier.fillMaxWidth().clickable { st.reciter = r; if (st.playing) st.playAt(mp, st.current) },
                colors = CardDefaults.cardColors(containerColor = if (st.reciter == r) Color(0xFF1B3A32) else card),
                border = if (st.reciter == r) BorderStroke(1.dp, gold) else null,
            ) { Text(r.name, modifier = Modifier.padding(14.dp)) }
        }
    }
}
