/*
 * A row-scoped label that shows a prompt while getMyCode returns null, and the code after a fixed
 * prefix once it is set.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

class MyCodeText(
  private val myCode: MutableState<String?>
) : @Composable (RowScope) -> Unit {
  @Composable
  override fun invoke(rowScope: RowScope) {
    Text(
      text = if (getMyCode(myCode) == null) "اعرض كود دعوتي" else "كودي: " + getMyCode(myCode),
      fontSize = 13.sp
    )
  }
}
