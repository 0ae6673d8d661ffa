/*
 * Lists plans in a picker as key-label pairs and passes the chosen key to PlanKeyPicked, which
 * handles confirmation and saving.
 */
package co.dalreren.native_

import org.json.JSONObject

internal class ChangePlanAction(
    private val pick: (String, List<Pair<String, String>>, (String) -> Unit) -> Unit,
    private val name: String,
    private val plans: List<JSONObject>,
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val em: String,
    private val u: JSONObject,
    private val uid: String,
) : () -> Unit {
    override fun invoke() {
        // A blank display_name falls back to plan_key as the label, so a plan with only plan_key
        // pro shows as pro.
        pick(
            "تغيير باقة $name",
            plans.map { it.optString("plan_key") to (it.optString("display_name").ifBlank { it.optString("plan_key") }) },
            PlanKeyPicked(ask, name, em, u, uid),
        )
    }
}
