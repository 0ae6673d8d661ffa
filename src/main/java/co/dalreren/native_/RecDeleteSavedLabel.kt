package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * It is identical to recDeleteConfirmLabel, so edit both to keep the two labels
 * consistent.
 */
internal val recDeleteSavedLabel: @Composable RowScope.() -> Unit = {
    Text("حذف", color = red)
}
