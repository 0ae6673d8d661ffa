/*
 * Calls the admin_add_video_credits RPC and returns an Arabic message ending with the trimmed
 * reply.
 */
package co.dalreren.native_

import org.json.JSONObject

internal suspend fun addVideoCredits(uid: String, amt: Int): String {
    val s = JSONObject().put("p_user_id", uid).put("p_amount", amt).toString()
    val o = Api.rpc("admin_add_video_credits", s)
    return "تمت الإضافة. الرصيد الآن: " + o.trim()
}
