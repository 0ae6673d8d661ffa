package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable fun SurahTab(st: StudioState, mp: Pl) {
  var menu by remember { mutableStateOf(false) }
  Lbl("السورة")
  // Dropdown of all surahs: tap the button to open the menu, pick one to select it.
  Box(contentAlignment = Alignment.TopStart) {
    OutlinedButton(onClick = { menu = true }, modifier = Modifier.fillMaxWidth()) {
      Text("${st.surah}. ${st.info?.name ?: ""}")
    }
    // The height is capped at 360dp so the long surah list scrolls inside the menu.
    DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, modifier = Modifier.heightIn(max = 360.dp)) {
      // Picking a surah resets from and to to 1, the mode to "all" and current to 0, and clears
      // words and segs, because they belong to the previous surah.
      st.surahs.forEach { s ->
        DropdownMenuItem(
          text = {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
              Text("${s.id}.", color = Color.Gray, fontSize = 12.sp)
              Text(s.name)
              Text("· ${s.count} آية", color = Color.Gray, fontSize = 12.sp)
            }
          },
          onClick = {
            menu = false
            st.surah = s.id; st.info = s; st.type = s.type
            st.from = 1; st.to = 1; st.range = "all"; st.current = 0; st.words = emptyList(); st.segs = emptyList()
          },
        )
      }
    }
  }
  Lbl("تحديد الآيات")
  Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
    // Switching mode resets current to 0 and calls st.stop(mp) before the new range applies.
    listOf("all" to "السورة كاملة", "single" to "آية واحدة", "range" to "نطاق (من - إلى)").forEach { (k, l) ->
      FilterChip(selected = st.range == k, onClick = { st.range = k; st.current = 0; st.stop(mp) },
        label = { Text(l, Modifier.fillMaxWidth(), fontSize = 12.sp, textAlign = TextAlign.Center) }, modifier = Modifier.weight(1f))
    }
  }
  // With no info, count falls back to 1, and 1 is then the upper bound given to both number
  // fields.
  val count = st.info?.count ?: 1
  if (st.range != "all") {
    Lbl(if (st.range == "single") "رقم الآية (من 1 إلى $count)" else "من آية (1 - $count)")
    // Raising the start past the end drags the end along with it, so from never exceeds to. Either
    // edit resets current to 0.
    NumField(st.from, count) { st.from = it; if (st.to < it) st.to = it; st.current = 0 }
    if (st.range == "range") { Lbl("إلى آية"); NumField(st.to, count) { st.to = it; st.current = 0 } }
  }
  Card(modifier = Modifier.fillMaxWidth().padding(top = 8.dp), colors = CardDefaults.cardColors(containerColor = Card)) {
    Row(Modifier.padding(12.dp), verticalAlignment = Alignment.Top) {
      Text("عدد الآيات: $count"); Spacer(Modifier.weight(1f))
      // Any type other than "Meccan", including a missing info, is shown as Medinan.
      Text("النوع: ${if (st.info?.type == "Meccan") "مكية" else "مدنية"}")
    }
  }
}
