/*
 * Parses a submitted monthly limit and saves it via savePlan with ret and act unchanged.
 */
package co.dalreren.native_

import org.json.JSONObject

internal class PlanLimitInput(
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val ret: Int,
    private val act: Boolean,
    private val lim: Int,
    private val key: String,
    private val p: JSONObject,
) : (String) -> Unit {
    override fun invoke(v: String) {
        val n = v.toIntOrNull()
        // Only 0 through 100000 pass; "abc", "-1" or "100001" show an error with a no-op action
        // instead.
        if (n == null || n < 0 || n > 100_000) { ask("خطأ", "أدخل رقمًا صحيحًا", LimitNoopAction()); return }
        savePlan(ask, key, p, n, ret, act, "الحد الشهري من $lim إلى $n")
    }
}
