/*
 * Composable row label choosing between two fixed Arabic texts by the sizing flag; reading
 * sizing.value during composition makes it recompose when the flag changes.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class SizingLabel(private val sizing: MutableState<Boolean>) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        Text(
            if (sizing.value) "جارٍ حساب الحجم…" else "تحميل المصحف كامل",
            fontSize = 12.sp,
            maxLines = 1
        )
    }
}
