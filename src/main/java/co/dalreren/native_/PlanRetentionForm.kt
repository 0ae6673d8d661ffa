package co.dalreren.native_

import org.json.JSONObject

internal class PlanRetentionForm(
    private val form: (FormSpec) -> Unit,
    private val key: String,
    private val ret: Int,
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val lim: Int,
    private val act: Boolean,
    private val p: JSONObject
) : () -> Unit {
    override fun invoke() {
        showForm()
    }
    fun showForm() {
        // The field starts at the current retention; saving passes the typed text to
        // PlanRetentionInput along with lim, act and key.
        form(FormSpec(
            title = "أيام الاحتفاظ للباقة "+key,
            label = "عدد الأيام",
            value = ret.toString(),
            isNumber = true,
            onSubmit = PlanRetentionInput(ask, lim, act, ret, key, p)
        ))
    }

}
