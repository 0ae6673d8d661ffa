/*
 * Builds the create_dhikr_group RPC payload from the trimmed name, the device's default time zone
 * ID and the hide flag, then returns Api.rpc's result.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import java.util.TimeZone
import org.json.JSONObject

internal class CreateGroupCall(private val nameState: MutableState<String>, private val hideState: MutableState<Boolean>) {
    suspend operator fun invoke(): String = Api.rpc("create_dhikr_group", JSONObject()
        .put("p_name", nameState.value.trim()).put("p_timezone", TimeZone.getDefault().id).put("p_hide_member_names", hideState.value).toString())
}
