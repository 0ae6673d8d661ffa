/*
 * Shows the label "cancel". The RowScope receiver limits calls to Row-scoped content.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminAskCancelLabel() {
        Text("إلغاء")
}
