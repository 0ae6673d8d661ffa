/*
 * A no-argument callback that hands setConfirm a null for the confirm state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

class ClearConfirmAction(
  private val confirm: MutableState<JSONObject?>
) : () -> Unit {
  override fun invoke() {
    setConfirm(confirm, null)
  }
}
