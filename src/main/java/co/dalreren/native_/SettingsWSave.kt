/*
 * Sends out as p_settings to admin_update_app_settings, ignores the reply, returns a confirmation.
 */
package co.dalreren.native_

import org.json.JSONObject

internal suspend fun settingsWSave(out: JSONObject): String {
    Api.rpc("admin_update_app_settings", JSONObject().put("p_settings", out).toString())
    return "تم حفظ الإعدادات"
}
