/*
 * Shows "cancel" inside Row-scoped content, with the same output as AdminAskCancelLabel.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminFormCancelLabel() {
            Text("إلغاء")
}
