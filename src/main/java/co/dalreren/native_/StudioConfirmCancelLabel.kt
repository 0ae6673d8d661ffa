package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Held at top level so every recomposition gets the same lambda.
 */
internal val studioConfirmCancelLabel: @Composable RowScope.() -> Unit =  { Text("نعم، إلغاء") }
