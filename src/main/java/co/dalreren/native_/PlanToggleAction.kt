package co.dalreren.native_

import org.json.JSONObject

internal class PlanToggleAction(
    private val lim: Int,
    private val ret: Int,
    private val act: Boolean,
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val key: String,
    private val p: JSONObject
) : () -> Unit {
    override fun invoke() {

        toggle()
    }

    fun toggle() {
        // Saves the opposite of act with lim and ret passed through; the title depends on the
        // current state.
        savePlan(ask, key, p, lim, ret, !act, if (act) "تعطيل الباقة" else "تفعيل الباقة")
    }
}
