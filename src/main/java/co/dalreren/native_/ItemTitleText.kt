/*
 * A row-scoped composable that shows one item's title and cost_points on a single 13sp line.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import org.json.JSONObject

class ItemTitleText(
  private val item: JSONObject
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(rowScope: RowScope) {
    // Missing keys do not throw: optString yields an empty title and optInt yields 0.
    Text(
      text = item.optString("title") + "  •  " + item.optInt("cost_points")
        .toString() + " نقطة",
      fontSize = 13.sp,
      maxLines = 1
    )
  }
}
