/*
 * Parses submitted retention days and saves them via savePlan with lim and act unchanged, noting
 * the old ret.
 */
package co.dalreren.native_

import org.json.JSONObject

internal class PlanRetentionInput(
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val lim: Int,
    private val act: Boolean,
    private val ret: Int,
    private val key: String,
    private val p: JSONObject,
) : (String) -> Unit {
    override fun invoke(v: String) {
        val n = v.toIntOrNull()
        // Only 0 through 3650 pass; "abc", "-1" or "3651" show an error instead.
        if (n == null || n < 0 || n > 3650) { ask("خطأ", "أدخل رقمًا صحيحًا", RetentionNoopAction()); return }
        savePlan(ask, key, p, lim, n, act, "أيام الاحتفاظ من $ret إلى $n")
    }
}
