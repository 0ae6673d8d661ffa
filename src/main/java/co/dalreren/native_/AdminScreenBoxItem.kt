/*
 * Shows an error message held in shared state inside an admin card, as red body-medium text tagged
 * with a fixed content description for accessibility lookups.
 */
package co.dalreren.native_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics

@Composable
internal fun AdminScreenBoxItem(err: MutableState<String>) {
    AdminCard {
        // Any error containing admin_forbidden is swapped for a fixed localized message, and any
        // other error text is shown unchanged.
        Text(
            (if (err.value.contains("admin_forbidden")) "غير مصرح بالدخول للأدمن" else err.value),
            modifier = Modifier.semantics { contentDescription = "admin-forbidden-gate" },
            style = androidx.compose.material3.MaterialTheme.typography.bodyMedium,
            color = Color(0xFFFF6B6B),
        )
    }
}
