package co.dalreren.native_

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject

/** Capability -> feature mapping for client gating. Only drives the UI (a user without the
 *  feature taps, sees the upgrade message). */
object Plan {
    val labels = mapOf(
        "premium_backgrounds" to "خلفيات مميزة",
        "premium_fonts" to "خطوط مميزة"
    )

    // the auth user is a platform admin -> always treat as premium (client-side override)
    var admin by mutableStateOf(false)
    var features by mutableStateOf<Set<String>?>(null)  // null = unknown -> premium assets stay locked
    var loaded by mutableStateOf(false)
    // background download URL -> required feature
    val req = HashMap<String, String>()

    /**
     * Falls back to the generic label when the URL has no required feature or the feature has no
     * label.
     */
    fun lockMsg(url: String?): String = "هذه الخلفية تتطلب صلاحية «${labels[url?.let { req[it] }] ?: "مميزة"}» غير المتاحة في باقتك الحالية." +
            (if (loaded) "" else " (تعذر التحقق من باقتك، تحقق من الاتصال)")

    suspend fun refresh() {
        try {
            admin = APP_IS_ADMIN
            if (Api.token == null) { features = emptySet(); curKey = ""; loaded = true; return }
            val q = JSONObject(Api.rpc("get_video_quota"))
            val key = q.optString("plan")
            // optString returns the text "null" for a JSON null, so that case is stored as an
            // empty plan key.
            curKey = if (key == "null") "" else key
            if (key.isBlank() || key == "null") { features = emptySet(); loaded = true; return }
            var arr = q.optJSONArray("features")
            // the quota response may omit the features; fall back to the plan row
            val rows = if (arr != null) JSONArray()
                else Api.get("video_plans?select=features&plan_key=eq.$key&is_active=eq.true")
            if (arr == null) arr = rows.optJSONObject(0)?.optJSONArray("features")
            var feats: Set<String> = arr?.let { a -> (0 until a.length()).map { a.getString(it) }.toSet() }
                ?: emptySet()
            loaded = true
            // A rewards failure leaves the plan features in place; only passes and per-asset
            // grants are dropped.
            try {
                val r = JSONObject(Api.rpc("get_rewards_summary"))
                rewardsOn = true
                r.optJSONArray("passes")?.let { a ->
                    for (i in 0 until a.length()) feats = feats + a.getJSONObject(i).optString("feature")
                }
                unlocked = r.optJSONArray("unlocked_assets")?.let { a ->
                    (0 until a.length()).map { a.optString(it) }.toSet()
                } ?: emptySet()
            } catch (e: Exception) {
                rewardsOn = false
                unlocked = emptySet()
            }
            // Assigned once, after the passes are merged, so the UI never sees the plan set
            // without its passes.
            features = feats
        } catch (e: Exception) {
            loaded = false   // unknown -> allows() fail-closed for premium assets, NOT free-for-all
        }
    }

    // a premium grant is tracked PER ASSET: granting one background unlocks only THAT one,
    // everything else stays gated, so locked is computed per item against `unlocked`.
    var unlocked: Set<String> by mutableStateOf(emptySet())
    var rewardsOn by mutableStateOf(false)   // true once get_rewards_summary succeeded
    val assetId = HashMap<String, String>()   // background url -> assets.id
    var curKey by mutableStateOf("")   // active plan key (fetched in refresh)

    /** whether the active plan covers the given feature. */
    fun allows(f: String?): Boolean {
        if (f == null || admin || APP_IS_ADMIN) return true
        // Unknown (null) features deny every named feature.
        return features?.contains(f) == true
    }

    fun locked(url: String?): Boolean {
        if (url == null) return false
        val need = req[url] ?: return false
        // A URL with no known asset id looks up null, which is never in `unlocked`, so the plan
        // check decides.
        if (unlocked.contains(assetId[url])) return false
        return !allows(need)
    }

}
