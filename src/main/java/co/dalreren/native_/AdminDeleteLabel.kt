/*
 * Renders a small, reddish "delete" label for use inside a Row.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AdminDeleteLabel() {
        // Color takes an ARGB value, and the leading FF means fully opaque.
        Text("حذف", color = Color(0xFFFF8A80), fontSize = 12.sp)
}
