/*
 * Renders the Arabic label "OK" as row content, with default text styling.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminOkLabel() {
        Text("حسنًا")
}
