/*
 * Shows the Arabic label "retention" at 12 sp, which scales with the user's font setting.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AdminRetentionLabel() {
        Text("الاحتفاظ", fontSize = 12.sp)
}
