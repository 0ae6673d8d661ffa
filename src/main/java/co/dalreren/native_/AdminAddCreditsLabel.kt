/*
 * Shows "add balance" at 12 sp. The RowScope receiver limits calls to Row-scoped slots.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AdminAddCreditsLabel() {
                Text("إضافة رصيد", fontSize = 12.sp)
}
