/*
 * Wraps the studio column in a full-width card for use as a lazy list item, passing the open
 * callback and the daily state through unchanged.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

class HomeStudioCard(
    private val openStudio: () -> Unit,
    private val daily: MutableState<Triple<String, String, Int>?>
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Card(
            Modifier.fillMaxWidth(),
            colors = CardDefaults.cardColors(Card)
        ) {
            // this@Card supplies the Card content's ColumnScope, which HomeStudioCardColumn's
            // invoke extension needs as its receiver.
            with(HomeStudioCardColumn(openStudio, daily)) { this@Card.invoke() }
        }
    }
}
