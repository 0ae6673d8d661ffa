/*
 * Redeems an asset unlock via RPC and reports the outcome through done.
 */
package co.dalreren.native_

import java.util.UUID
import org.json.JSONObject

suspend fun unlockOffer(id: String, done: (String) -> Unit) = try {
    val p = JSONObject().put("p_item","asset_unlock")
        .put("p_asset",id).put("p_request",UUID.randomUUID().toString()).toString()
    // Refresh runs only after RPC success; failures report friendly(e) instead.
    Api.rpc("redeem_reward", p); Plan.refresh(); done("تم فتح الخلفية")
} catch (e: Exception) { done(friendly(e)) }
