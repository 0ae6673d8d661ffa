package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This Text is unstyled, so it inherits the enclosing slot's content colour and text style.
 */
internal val recCancelLabel: @Composable RowScope.() -> Unit = {
    Text("إلغاء")
}
