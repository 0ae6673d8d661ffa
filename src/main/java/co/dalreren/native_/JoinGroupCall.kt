/*
 * Sends the join_dhikr_group RPC with the trimmed invite code and returns Api.rpc's string result.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class JoinGroupCall(private val codeState: MutableState<String>) {
    suspend operator fun invoke(): String = Api.rpc("join_dhikr_group", JSONObject().put("p_invite_code", codeState.value.trim()).toString())
}
