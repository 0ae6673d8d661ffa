package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * It uses the same red as recDeleteSavedLabel, so change both
 * together.
 */
internal val recDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("حذف", color = red)
}
