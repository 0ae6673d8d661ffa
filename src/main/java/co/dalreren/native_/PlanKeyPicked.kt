/*
 * Builds a confirmation prompt whose suspend action patches the profile row matching uid with the
 * picked plan and returns a success text.
 */
package co.dalreren.native_

import org.json.JSONObject

internal class PlanKeyPicked(
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val name: String,
    private val em: String,
    private val u: JSONObject,
    private val uid: String,
) : (String) -> Unit {
    override fun invoke(key: String) {
        // A blank current plan is shown as free in the prompt.
        ask(
            "تغيير الباقة",
            "سيتم تغيير باقة $name ($em) من ${u.optString("plan").ifBlank { "free" }} إلى $key.",
        ) {
            Api.patch("profiles", "id=eq.$uid", JSONObject().put("plan", key))
            "تم تغيير الباقة إلى $key"
        }
    }
}
