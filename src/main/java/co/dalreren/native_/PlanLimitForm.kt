/*
 * Opens a numeric form for plan key's monthly video limit, prefilled with lim; PlanLimitInput
 * receives the submitted text plus ret, act and p so savePlan keeps them.
 */
package co.dalreren.native_

import org.json.JSONObject

internal class PlanLimitForm(
    private val form: (FormSpec) -> Unit,
    private val key: String,
    private val lim: Int,
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val ret: Int,
    private val act: Boolean,
    private val p: JSONObject,
) : () -> Unit {
    override fun invoke() {
        form(FormSpec("الحد الشهري للباقة $key", "عدد الفيديوهات شهريًا", "$lim",
            isNumber = true,
            onSubmit = PlanLimitInput(ask, ret, act, lim, key, p)))
    }
}
