/*
 * Button label naming the action a tap takes: hide text when on is true, show text otherwise.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ToggleButtonLabel(on: Boolean) {
    Text(if (on) "إخفاء" else "إظهار", fontSize = 12.sp)
}
