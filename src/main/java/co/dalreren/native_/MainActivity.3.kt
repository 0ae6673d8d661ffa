/*
 * Loads the surah list once from the alquran.cloud surah endpoint, keeps it in Compose state as
 * (number, name, ayah count) triples, and shows it as a tappable list. Once a surah is selected,
 * Verses is shown in place of the list until its callback clears the selection. The small helpers
 * only read or assign a MutableState value.
 */
package co.dalreren.native_

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/**
 * These accessors only read or assign state.value; assigning makes any composable that read the
 * state recompose.
 */
private fun accountJson(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun accountString(state: MutableState<String?>): String? = state.value
private fun accountBoolean(state: MutableState<Boolean>): Boolean = state.value
private fun setAccountBoolean1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun accountFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setAccountFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun accountInt(state: MutableState<Int>): Int = state.value
private fun setAccountInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun accountLong(state: MutableState<Long>): Long = state.value
internal fun setAccountLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

@Composable
fun Quran() {
    // Each triple holds (surah number, name, ayah count); the list stays empty until the fetch
    // succeeds.
    val surahs = remember { mutableStateOf<List<Triple<Int, String, Int>>>(emptyList()) }
    val selected = remember { mutableStateOf<Triple<Int, String, Int>?>(null) }
    // Keyed on Unit, so the fetch runs once when the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        surahs.value = try {
            val j = JSONObject(Api.ext("https://api.alquran.cloud/v1/surah") as String).getJSONArray("data")
            (0 until j.length()).map { val o = j.getJSONObject(it); Triple(o.getInt("number"), o.getString("name"), o.getInt("numberOfAyahs")) }
        } catch (e: Exception) { return@LaunchedEffect }
    }
    val sel = quranSelection(selected)
    // While a surah is selected, only its verses are drawn; the callback sets the selection to
    // null, which brings the list back.
    if (sel != null) { Verses(sel) { setQuranSelection(selected, null) }; return }
    val list = quranSurahs(surahs)
    LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
        // For example, surah 1 with 7 ayahs and name N is shown as "1. N (7)".
        items(list) { surah ->
            // Tapping a surah opens its verses
            Text(
                "${surah.first}. ${surah.second} (${surah.third})",
                Modifier.fillMaxWidth().clickable { setQuranSelection(selected, surah) }.padding(8.dp)
            )
        }
    }
}

private fun quranSurahs(state: MutableState<List<Triple<Int, String, Int>>>): List<Triple<Int, String, Int>> = state.value
private fun quranSelection(state: MutableState<Triple<Int, String, Int>?>): Triple<Int, String, Int>? = state.value
