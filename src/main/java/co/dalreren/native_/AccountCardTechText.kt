package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

// Label of the button that shows or hides the technical details.
internal fun accountCardTechText(tech: MutableState<Boolean>): @Composable RowScope.() -> Unit = {
    Text(if (tech.value) "إخفاء التفاصيل التقنية" else "تفاصيل تقنية", color = dim, fontSize = 12.sp)
}
