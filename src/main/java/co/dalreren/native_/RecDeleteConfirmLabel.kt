package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * It uses the same opaque 0xFFFF8A80 as recDeleteSavedLabel, so change both
 * together.
 */
internal val recDeleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text("حذف", color = Color(0xFFFF8A80))
}
