package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This Text is unstyled, so its colour and size follow the enclosing button's content.
 */
internal val recStartLabel: @Composable RowScope.() -> Unit = {
    Text("ابدأ التسجيل")
}
