package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This Text is unstyled, so its colour and size come from the enclosing Row-scoped slot.
 */
internal val recUseLabel: @Composable RowScope.() -> Unit = {
    Text("استخدام")
}
