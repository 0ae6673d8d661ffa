/*
 * Composable screen for one surah's verses. When it enters composition, and again whenever s
 * changes, it loads verse numbers and text from the alquran.cloud API and lists them under a
 * header with a back button, the title and a reciter menu. A single MediaPlayer is kept across
 * recompositions and released when the screen leaves. Each verse's button resets the player and
 * toggles which verse is marked.
 */
package co.dalreren.native_

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import org.json.JSONObject

private val Gold = Color(0xFFD4AF37)

@Composable
fun Verses(s: Triple<Int, String, Int>, back: () -> Unit) {
    // Pairs of numberInSurah and text, kept in response order. The list stays empty until a fetch
    // succeeds.
    var ayahs by remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // Starts at the first entry of reciters, so that list must not be empty.
    var reciter by remember { mutableStateOf(reciters[0]) }
    var menu by remember { mutableStateOf(false) }
    // -1 means no verse is marked. Otherwise it holds that verse's numberInSurah.
    var playing by remember { mutableStateOf(-1) }
    val player = remember { MediaPlayer() }
    // runCatching swallows any exception thrown by release during disposal.
    DisposableEffect(Unit) { onDispose { runCatching { player.release() } } }
    // Keyed on s, so a new triple cancels and restarts the load. The old list stays visible until
    // the new one is assigned.
    LaunchedEffect(s) {
        try {
            // s.first fills the path, so 2 requests surah/2/quran-uthmani.
            val j = JSONObject(Api.ext("https://api.alquran.cloud/v1/surah/${s.first}/quran-uthmani"))
            val arr = j.getJSONObject("data").getJSONArray("ayahs")
            ayahs = (0 until arr.length()).map { i -> val a = arr.getJSONObject(i); a.getInt("numberInSurah") to a.getString("text") }
        } catch (e: Exception) {
            // a failed load leaves the list empty
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Icon(Icons.Default.ArrowBack, null); Text("Surahs") }
            // weight(1f) gives the title all the width between the two buttons.
            Text(s.second, color = Gold, fontSize = 22.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            Box {
                TextButton(onClick = { menu = true }) { Text(reciter.second) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    reciters.forEach { r -> DropdownMenuItem(text = { Text(r.second) }, onClick = { reciter = r; menu = false }) }
                }
            }
        }
        LazyColumn {
            items(ayahs) { a ->
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the marked verse sets playing back to -1, while tapping another
                    // verse moves the mark there. The reset runs in both cases.
                    TextButton(onClick = {
                        player.reset()
                        playing = if (playing == a.first) -1 else a.first
                    }) { Text(if (playing == a.first) "■" else "▶") }
                    Text(a.second, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                }
            }
        }
    }
}
