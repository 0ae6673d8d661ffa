/*
 * Renders three equal-width stat cards in one row: remaining quota, project count and video count.
 * Each value is read from a MutableState owned by the caller, so updating any of them recomposes
 * the row. Each card shows its value large in Gold over a small Dim label, and any missing value
 * shows as a dash. The invoke operator extends LazyItemScope, so it is called from inside a lazy
 * list item.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

class HomeStatsRow(
    private val quotaJ: MutableState<JSONObject?>,
    private val projCount: MutableState<Int?>,
    private val vidCount: MutableState<Int?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            quotaJ.value.let { q ->
                // First key holding a plain (non-null, non-container) value, else a dash.
                fun qv(vararg ks: String): String {
                    // Keys are tried in order. For {"remaining": 5} the result is "5". For
                    // {"remaining": null}, a nested object or array under that key, or a null q,
                    // every key fails and the dash is returned.
                    for (k in ks) {
                        val v = q?.opt(k)
                            ?.takeIf { it != JSONObject.NULL && it !is JSONObject && it !is JSONArray }
                            ?.toString()
                        if (v != null) return v
                    }
                    return "—"
                }
                // The quota card shows a dash whenever Api.uid is null, even if quota data is
                // loaded. Modifier.weight(1f) on each card splits the row width equally between
                // the three cards, after the 8dp gaps.
                listOf(
                    "المتبقي" to (if (Api.uid == null) "—" else qv(
                        "remaining"
                    )),
                    "مشاريعي" to (projCount.value?.toString() ?: "—"),
                    "فيديوهاتي" to (vidCount.value?.toString() ?: "—"),
                ).forEach { (k, v) ->
                    Card(
                        Modifier.weight(1f),
                        colors = CardDefaults.cardColors(Card)
                    ) {
                        Column(
                            Modifier.padding(14.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            Text(
                                v,
                                color = Gold,
                                fontWeight = FontWeight.Bold,
                                fontSize = 26.sp
                            )
                            Text(k, color = Dim, fontSize = 12.sp)
                        }
                    }
                }
            }
        }
    }
}
