package co.dalreren.native_

import androidx.compose.runtime.Composable

// Placeholder slot that renders nothing.
@Composable
internal fun AdminNoConfirmButton() {
}
