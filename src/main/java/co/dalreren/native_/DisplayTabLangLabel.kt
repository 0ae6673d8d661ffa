/*
 * Renders a label as 14 sp text, prefixed with "✓ " when its id equals state.transLang.
 */
package co.dalreren.native_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal class DisplayTabLangLabel(
    private val id: String,
    private val state: StudioState,
    private val label: String,
) {
    @Composable
    operator fun invoke() {
        Text("${if (id == state.transLang) "✓ " else ""}${label}", fontSize = 14.sp)
    }
}
