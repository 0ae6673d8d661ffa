/*
 * Composable label for a toggle row: it shows "تعطيل" (disable) when act is true, otherwise
 * "تفعيل" (enable), at 12sp.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class PlansWToggleLabel(
    private val act: Boolean
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        return Text(if (act) "تعطيل" else "تفعيل", fontSize = 12.sp)
    }
}
