/*
 * Launches a get_my_referral_code RPC in the given scope. The result goes to myCode, and any
 * failure text goes to msg.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class LoadMyCodeAction(
  private val scope: CoroutineScope,
  private val myCode: MutableState<String?>,
  private val msg: MutableState<String?>
) : () -> Unit {
  override fun invoke() {
    scope.launch { fetchMyReferralCode(myCode, msg) }
  }
}

private suspend fun fetchMyReferralCode(myCode: MutableState<String?>, msg: MutableState<String?>) {
  try {
    val code = Api.rpc("get_my_referral_code")
    // Strip the quotes surrounding the returned code
    setMyCode(myCode, code.trim('"'))
  } catch (e: Exception) {
    setMsg(msg, friendly(e))
  }
}
