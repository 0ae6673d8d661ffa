/*
 * Given an entered title, opens a text form whose submitted body goes to AnnouncementPublish with
 * that title.
 */
package co.dalreren.native_

internal class AnnouncementTextForm(
    private val form: (FormSpec) -> Unit,
    private val ask: (String, String, suspend () -> String) -> Unit,
) : (String) -> Unit {
    override fun invoke(title: String) {
        form(FormSpec("نص الإعلان", "النص", "", isNumber = false, onSubmit = AnnouncementPublish(title, ask)))
    }
}
