/*
 * Warns through ask that the announcement titled t will be deleted permanently, handing ask a
 * DeleteAnnouncement for id as the action.
 */
package co.dalreren.native_

internal class ConfirmDeleteAnnouncement(
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val t: String,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        ask(
            "حذف الإعلان",
            "سيتم حذف «$t» نهائيًا ولا يمكن التراجع.",
            DeleteAnnouncement(id),
        )
    }
}
