/*
 * Shows "continue" tinted with `gold`, which resolves without an import from this package.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminContinueLabel() {
        Text("متابعة", color = gold)
}
