package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * A single shared instance, so passing it never changes lambda identity.
 */
internal val studioContinueExportLabel: @Composable RowScope.() -> Unit =  { Text("متابعة التصدير") }
