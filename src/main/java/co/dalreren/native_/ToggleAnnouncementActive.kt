/*
 * Flips an announcement's visibility by patching is_active to the opposite of on, then reports
 * hiding or showing.
 */
package co.dalreren.native_

import org.json.JSONObject

internal class ToggleAnnouncementActive(
    private val id: String,
    private val on: Boolean,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Api.patch("announcements", "id=eq.$id", JSONObject().put("is_active", !on))
        return if (on) "تم إخفاء الإعلان" else "تم إظهار الإعلان"
    }
}
