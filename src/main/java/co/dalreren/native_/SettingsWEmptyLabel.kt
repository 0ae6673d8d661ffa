/*
 * Composable 12sp hint for a settings field: "(فارغ)" (empty) when v is null or s holds JSON null
 * at k, otherwise an empty string.
 */
package co.dalreren.native_

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import org.json.JSONObject

internal class SettingsWEmptyLabel(private val v: Any?, private val s: JSONObject, private val k: String) : (@Composable() () -> Unit) {
    @Composable
    override fun invoke() {
        Text(
            if (v != null && !s.isNull(k)) "" else "(فارغ)",
            fontSize = 12.sp
        )
    }
}
