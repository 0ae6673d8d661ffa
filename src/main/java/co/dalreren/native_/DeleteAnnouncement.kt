/*
 * Deletes announcements rows matching id=eq.id through Api, then returns a fixed success message.
 */
package co.dalreren.native_

internal class DeleteAnnouncement(
    private val id: String,
) : suspend () -> String {
    override suspend fun invoke(): String {
        Api.delete("announcements", "id=eq.$id")
        return "تم حذف الإعلان"
    }
}
