/*
 * Deferred action that inserts an active announcement with trimmed title and body through Api,
 * then returns a fixed confirmation message; if the insert throws, no message is returned.
 */
package co.dalreren.native_

import org.json.JSONObject

internal class AnnouncementInsertAction(
    private val title: String,
    private val body: String,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Api.insert(
            "announcements",
            JSONObject().put("title", title.trim()).put("body", body.trim()).put("is_active", true),
        )

        return "تم نشر الإعلان"
    }
}
