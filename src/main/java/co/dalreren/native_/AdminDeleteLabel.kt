/*
 * Renders a small, reddish "delete" label for use inside a Row.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AdminDeleteLabel() {
        Text("حذف", color = red, fontSize = 12.sp)
}
