/*
 * Shows the label "limit" at 12 sp, scaled by the user's font size setting.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.AdminPlanLimitLabel() {
            Text("الحد", fontSize = 12.sp)
}
