/*
 * Shows the label "undo changes" with default styling, for use inside a Row.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.AdminUndoChangesLabel() {
        Text("تراجع عن التغييرات")
}
