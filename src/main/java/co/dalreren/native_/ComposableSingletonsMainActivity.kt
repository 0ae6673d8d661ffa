package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object ComposableSingletonsMainActivity {
    /**
     * Created once, so the Root() content lambda keeps one instance across recompositions.
     */
    val lambda1: @Composable (() -> Unit) =
        { Root() }

    val lambda18: @Composable (RowScope.() -> Unit) =
        { Text("اصنع فيديو") }
}
