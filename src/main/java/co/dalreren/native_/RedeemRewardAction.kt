/*
 * Redeems a confirmed reward. The callback clears confirm, then launches a redeem_reward RPC that
 * carries the item key. On success it sets a fixed message and raises tick by one. Any exception
 * puts friendly text on msg.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.UUID

class RedeemRewardAction(
  private val scope: CoroutineScope,
  private val confirm: MutableState<JSONObject?>,
  private val item: JSONObject,
  private val msg: MutableState<String?>,
  private val tick: MutableState<Int>
) : () -> Unit {
  override fun invoke() {
    setConfirm(confirm, null)
    scope.launch { redeemReward(item, msg, tick) }
  }
}

private suspend fun redeemReward(item: JSONObject, msg: MutableState<String?>, tick: MutableState<Int>) {
  try {
    val body = JSONObject()
      .put("p_item", item.optString("key"))
      .put("p_request", UUID.randomUUID().toString())
      .toString()
    Api.rpc("redeem_reward", body)
    setMsg(msg, "تم بنجاح")
    setTick(tick, getTick(tick) + 1)
  } catch (e: Exception) {
    setMsg(msg, friendly(e))
  }
}
