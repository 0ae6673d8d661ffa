package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A top-level value, so recompositions reuse one lambda instance.
 */
internal val studioCancelExportLabel: @Composable RowScope.() -> Unit =  { Text("إلغاء التصدير") }
