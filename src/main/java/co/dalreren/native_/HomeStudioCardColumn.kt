/*
 * Builds a card body from a daily state triple. It shows a heading, then the triple's first value
 * as large centered text, with an ellipsis while the state is null. Below that comes a line with
 * the second and third values, and last an outlined button that calls openStudio.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

class HomeStudioCardColumn(
    private val openStudio: () -> Unit,
    private val daily: MutableState<Triple<String, String, Int>?>
) {
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text("آية اليوم", color = Dim, fontSize = 13.sp)
            Text(
                "${daily.value?.first ?: "…"}",
                fontSize = 22.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.padding(0.dp, 8.dp),
                lineHeight = 38.sp
            )
            // This line is left out entirely while daily is null. Formatting with Locale.US keeps
            // the number in ASCII digits instead of the default locale's digit set.
            daily.value?.let { (_, s, n) ->
                Text("$s • آية ${String.format(Locale.US, "%d", n)}", color = Gold, fontSize = 13.sp)
            }
            Spacer(Modifier.height(8.dp))
            OutlinedButton(openStudio) {
                Text("افتح الاستوديو")
            }
        }
    }
}
