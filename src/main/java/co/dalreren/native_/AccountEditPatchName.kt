/*
 * Sends a patch to profiles, filtered by "id=eq." plus the current Api.uid, that sets display_name
 * to the given name.
 */
package co.dalreren.native_

import org.json.JSONArray
import org.json.JSONObject

internal class AccountEditPatchName(private val name: String) : suspend () -> JSONArray {
    override suspend fun invoke(): JSONArray {
        return Api.patch("profiles", "id=eq." + Api.uid, JSONObject().put("display_name", name))
    }
}
