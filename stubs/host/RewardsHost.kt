/*
 * Registers its RPCs as lambdas in Backend.rpcs, and each one edits, with put, the JSONObject rows
 * it gets from Backend.rows or Backend.insertRow. A wallet row is made on first use, and spend
 * raises before any points are taken when the balance is short. Whether a caller has a plan or a
 * feature is asked of the get_video_quota RPC through getValue, which throws
 * NoSuchElementException if that RPC is absent. Referral points are paid only when
 * get_rewards_summary runs and finds a used video_usage row for the invited friend.
 */
package host

import host.Backend.Caller
import host.Backend.raise
import host.Backend.rows
import org.json.JSONArray
import org.json.JSONObject
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/**
 * Stands in for the backend's rewards programme (Postgres functions behind /rest/v1/rpc): points, the daily claim and
 * its streak, reward items (reward_items), unlocking an asset with points, and referral codes. The day is the UTC day.
 * Tables (own rows readable, written here): reward_wallets {user_id, balance, streak, last_claim, trial_at},
 * reward_unlocks {user_id, asset_id}, reward_passes {user_id, feature, expires_at}, referral_codes {user_id, code},
 * referrals {referrer_id, user_id, code, rewarded}.
 */
object RewardsHost {
    const val DAILY_POINTS = 10
    const val REFERRAL_POINTS = 50   // to the inviter once the friend's first video is exported
    const val STREAK_PLAN_DAYS = 7   // a claim on the 7th day running gives a user without a plan the trial plan for the day
    const val TRIAL_AGAIN_DAYS = 30  // plan_trial once per 30 days on an account
    const val TRIAL_PLAN = "trial"   // the sign-up plan
    private val random = SecureRandom()

    fun register() {
        Backend.rpcs.putAll(mapOf<String, (Caller, JSONObject) -> Any?>(
            "claim_daily_reward" to { c, _ -> claim(c.requireUid()) },
            "get_rewards_summary" to { c, _ -> summary(c) },
            "extend_current_plan" to { c, a -> extend(c, a.optString("p_days").toIntOrNull() ?: 0) },
            "apply_reward_item" to { c, a -> apply(c, a.optString("p_key")) },
            "unlock_background" to { c, a -> unlock(c, a.optString("p_asset")) },
            "ensure_referral_code" to { c, _ -> JSONObject().put("code", code(c.requireUid())) },
            "redeem_referral" to { c, a -> redeem(c.requireUid(), a.optString("code").trim().uppercase()) },
        ))
    }

    private fun today() = LocalDate.now(ZoneOffset.UTC)
    private fun mine(table: String, uid: String) = rows(table).filter { it.optString("user_id") == uid }

    fun wallet(uid: String): JSONObject = mine("reward_wallets", uid).firstOrNull()
        ?: Backend.insertRow("reward_wallets", JSONObject().put("user_id", uid).put("balance", 0).put("streak", 0))

    private fun spend(uid: String, cost: Int) {
        val w = wallet(uid)
        if (w.optInt("balance") < cost) raise("not enough points")
        w.put("balance", w.optInt("balance") - cost)
    }

    /** The caller's plan as get_video_quota sees it (an expired plan has fallen back). */
    private fun quota(c: Caller) = Backend.rpcs.getValue("get_video_quota")(c, JSONObject()) as JSONObject
    private fun planless(c: Caller) = quota(c).optString("plan").let { it == "null" || it.isBlank() || it == "free" }

    private fun live(pass: JSONObject) = Instant.parse(pass.getString("expires_at")) > Instant.now()
    private fun item(key: String) = rows("reward_items").firstOrNull { it.optString("key") == key && it.optBoolean("active") }

    /** The trial plan (the sign-up plan) until the end of today; its display name. */
    private fun giveTrial(uid: String): String {
        val key = TRIAL_PLAN
        Backend.profile(uid)!!.put("plan", key).put("plan_expires_at", today().plusDays(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString())
        wallet(uid).put("trial_at", Backend.now())
        return rows("video_plans").firstOrNull { it.optString("plan_key") == key }?.optString("display_name") ?: key
    }

    private fun claim(uid: String): JSONObject {
        val w = wallet(uid)
        val last = w.optString("last_claim")
        val out = JSONObject().put("auto_plan", JSONObject.NULL)
        if (last == today().toString()) return out.put("points", 0).put("streak", w.optInt("streak"))
        val streak = if (last == today().minusDays(1).toString()) w.optInt("streak") + 1 else 1
        w.put("last_claim", today().toString()).put("streak", streak).put("balance", w.optInt("balance") + DAILY_POINTS)
        val c = Caller(uid, false)
        if (streak % STREAK_PLAN_DAYS == 0 && planless(c)) out.put("auto_plan", giveTrial(uid))
        return out.put("points", DAILY_POINTS).put("streak", streak)
    }

    private fun summary(c: Caller): JSONObject {
        val uid = c.requireUid()
        // a friend's first exported video earns the inviter the referral points
        rows("referrals").filter { it.optString("referrer_id") == uid && !it.optBoolean("rewarded") }.forEach { r ->
            if (mine("video_usage", r.getString("user_id")).any { it.optString("status") == "used" }) {
                r.put("rewarded", true); wallet(uid).let { it.put("balance", it.optInt("balance") + REFERRAL_POINTS) }
            }
        }
        val w = wallet(uid)
        return JSONObject().put("balance", w.optInt("balance")).put("streak", w.optInt("streak"))
            .put("claimed_today", w.optString("last_claim") == today().toString())
            .put("passes", JSONArray(mine("reward_passes", uid).filter(::live)
                .map { JSONObject().put("feature", it.getString("feature")).put("expires_at", it.getString("expires_at")) }))
            .put("unlocked_assets", JSONArray(mine("reward_unlocks", uid).map { it.getString("asset_id") }))
            .put("referrals", rows("referrals").count { it.optString("referrer_id") == uid })
            .put("referred_by", rows("referrals").firstOrNull { it.optString("user_id") == uid }?.optString("code") ?: JSONObject.NULL)
    }

    /** extend_plan items: p_days names the item (its value); a plan with an end date is moved on by that many days. */
    private fun extend(c: Caller, days: Int): JSONObject {
        val uid = c.requireUid()
        val i = rows("reward_items").firstOrNull { it.optString("kind") == "extend_plan" && it.optBoolean("active") && it.optInt("value") == days }
        val p = Backend.profile(uid)!!
        val ends = p.optString("plan_expires_at").takeIf { it.isNotBlank() && it != "null" }
        if (i == null || days <= 0 || ends == null || planless(c)) raise("not available")
        spend(uid, i.optInt("cost_points"))
        p.put("plan_expires_at", maxOf(Instant.parse(ends), Instant.now()).plus(days.toLong(), ChronoUnit.DAYS).toString())
        return JSONObject().put("plan", p.getString("plan")).put("extended_days", days).put("plan_expires_at", p.getString("plan_expires_at"))
    }

    private fun apply(c: Caller, key: String): JSONObject {
        val uid = c.requireUid()
        val i = item(key) ?: raise("not available")
        val n = i.optInt("value")
        return when (i.optString("kind")) {
            "plan_trial" -> {
                val at = wallet(uid).optString("trial_at")
                if (!planless(c) || (at.isNotBlank() && Instant.parse(at) > Instant.now().minus(TRIAL_AGAIN_DAYS.toLong(), ChronoUnit.DAYS))) raise("not available")
                spend(uid, i.optInt("cost_points"))
                JSONObject().put("plan", giveTrial(uid))
            }
            "boost" -> {
                spend(uid, i.optInt("cost_points"))
                val p = Backend.profile(uid)!!.let { p -> p.put("extra_credits", p.optInt("extra_credits") + n) }
                JSONObject().put("note", "أُضيف $n فيديو إلى رصيدك").put("extra_credits", p.optInt("extra_credits"))
            }
            "feature_pass" -> {
                val f = i.getString("feature")
                val feats = quota(c).getJSONArray("features").let { a -> (0 until a.length()).map(a::getString) }
                if (f in feats || mine("reward_passes", uid).any { p -> p.optString("feature") == f && live(p) }) raise("already unlocked")
                spend(uid, i.optInt("cost_points"))
                Backend.insertRow("reward_passes", JSONObject().put("user_id", uid).put("feature", f)
                    .put("expires_at", Instant.now().plus(n.toLong(), ChronoUnit.DAYS).toString()))
                JSONObject().put("note", "${i.optString("title")} لمدة $n أيام")
            }
            else -> raise("not available")
        }
    }

    /** One premium asset for good, at the cheapest active asset_unlock item's price; a free or covered one needs nothing. */
    private fun unlock(c: Caller, assetId: String): JSONObject {
        val uid = c.requireUid()
        val a = rows("assets").firstOrNull { it.optString("id") == assetId } ?: raise("not available")
        val need = a.optString("required_feature").takeIf { it.isNotBlank() && it != "null" }
        val covered = need == null || quota(c).getJSONArray("features").let { f -> (0 until f.length()).any { f.getString(it) == need } }
        if (covered || mine("reward_unlocks", uid).any { it.optString("asset_id") == assetId }) return JSONObject().put("already", true)
        val price = rows("reward_items").filter { it.optString("kind") == "asset_unlock" && it.optBoolean("active") }
            .minOfOrNull { it.optInt("cost_points") } ?: raise("not available")
        spend(uid, price)
        Backend.insertRow("reward_unlocks", JSONObject().put("user_id", uid).put("asset_id", assetId))
        return JSONObject().put("unlocked", true).put("balance", wallet(uid).optInt("balance"))
    }

    private fun code(uid: String): String = mine("referral_codes", uid).firstOrNull()?.getString("code") ?: run {
        val abc = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        var code: String
        do code = (1..6).map { abc[random.nextInt(abc.length)] }.joinToString("")
        while (rows("referral_codes").any { it.optString("code") == code })
        Backend.insertRow("referral_codes", JSONObject().put("user_id", uid).put("code", code))
        code
    }

    private fun redeem(uid: String, code: String): JSONObject {
        val owner = rows("referral_codes").firstOrNull { it.optString("code") == code } ?: raise("invalid referral code")
        if (owner.optString("user_id") == uid) raise("own referral code")
        if (rows("referrals").any { it.optString("user_id") == uid }) raise("referral already redeemed")
        Backend.insertRow("referrals", JSONObject().put("referrer_id", owner.getString("user_id")).put("user_id", uid)
            .put("code", code).put("rewarded", false))
        return JSONObject().put("ok", true)
    }
}
