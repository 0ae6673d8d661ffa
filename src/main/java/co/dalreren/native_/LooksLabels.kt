package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

internal object LooksLabels {
    val applyLabel: @Composable (RowScope.() -> Unit) =
        { Text("تطبيق") }

    /**
     * Its red differs from the tint of the delete label in LibraryLabels.
     */
    val deleteLabel: @Composable (RowScope.() -> Unit) =
        { Text("حذف", color = red) }

    val styleNameLabel: @Composable (() -> Unit) =
        { Text("اسم الستايل الحالي") }

    val saveStyleLabel: @Composable (RowScope.() -> Unit) =
        { Text("حفظ الستايل الحالي") }

    /**
     * 13.sp overrides the inherited style size but still follows the system font scale.
     */
    val imageLabel: @Composable (RowScope.() -> Unit) =
        { Text("🖼 صورة", fontSize = 13.sp) }

    val videoLabel: @Composable (RowScope.() -> Unit) =
        { Text("🎬 فيديو", fontSize = 13.sp) }

    val removeLabel: @Composable (RowScope.() -> Unit) =
        { Text("إزالة") }
}
