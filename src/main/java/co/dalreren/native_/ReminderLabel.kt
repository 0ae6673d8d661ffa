/*
 * Shows a 13sp Text whose fixed wording depends only on whether reminded is true, for the reminder
 * control.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
internal fun RowScope.ReminderLabel(reminded: Boolean) {
    Text(if (reminded) "تم التذكير" else "ذكّره", fontSize = 13.sp)
}
