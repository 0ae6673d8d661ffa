/*
 * A no-argument callback that hands setConfirm this item for the shared confirm state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ConfirmItemAction(
  private val item: JSONObject,
  private val confirm: MutableState<JSONObject?>
) : () -> Unit {
  override fun invoke() {
    setConfirm(confirm, item)
  }
}
