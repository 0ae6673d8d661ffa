package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object MainActivityLabels {
    /**
     * Created once, so the Root() content lambda keeps one instance across recompositions.
     */
    val rootContent: @Composable (() -> Unit) =
        { Root() }

    val makeVideoLabel: @Composable (RowScope.() -> Unit) =
        { Text("اصنع فيديو") }
}
