/*
 * Shows the label "save settings" with default styling, for use inside a Row.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminSaveSettingsLabel() {
        Text("حفظ الإعدادات")
}
