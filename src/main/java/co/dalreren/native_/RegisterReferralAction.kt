/*
 * Launches a register_referral RPC with the current inCode and reports the outcome through msg.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

class RegisterReferralAction(
  private val scope: CoroutineScope,
  private val inCode: MutableState<String?>,
  private val msg: MutableState<String?>
) : () -> Unit {
  override fun invoke() {
    scope.launch { registerReferral(inCode, msg) }
  }
}

private suspend fun registerReferral(inCode: MutableState<String?>, msg: MutableState<String?>) {
  try {
    val body = JSONObject().put("p_code", getInCode(inCode)).toString()
    val txt = Api.rpc("register_referral", body)
    // Only a reply that trims to exactly true counts as accepted. Any other text gets the
    // invalid-code message.
    setMsg(msg, if (txt.trim() == "true") "تم تسجيل الكود" else "الكود غير صالح أو انتهت مدته")
    // The input is emptied after any reply, but left intact when an exception is thrown.
    setInCode(inCode, "")
  } catch (e: Exception) {
    setMsg(msg, friendly(e))
  }
}
