package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Each lambda is built once and shared, so a composable receiving it gets the same instance on
 * every recomposition.
 */
internal object LibraryLabels {
    val applyLabel: @Composable (RowScope.() -> Unit) =
        { Text("تطبيق") }

    val deleteLabel: @Composable (RowScope.() -> Unit) =
        { Text("حذف", color = Color(0xFFFF4136)) }

    val removeLabel: @Composable (RowScope.() -> Unit) =
        { Text("إزالة") }

    val styleNameLabel: @Composable (() -> Unit) =
        { Text("اسم الستايل الحالي") }

    val deleteVideoText: @Composable (() -> Unit) =
        { Text("سيتم حذف هذا الفيديو من هاتفك نهائيًا.") }
}
