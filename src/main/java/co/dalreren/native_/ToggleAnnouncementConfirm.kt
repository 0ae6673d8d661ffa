/*
 * Builds a hide confirmation when on is true and a show confirmation otherwise, naming title t,
 * and hands ask a ToggleAnnouncementActive for id.
 */
package co.dalreren.native_

internal class ToggleAnnouncementConfirm(
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val on: Boolean,
    private val t: String,
    private val id: String,
) : () -> Unit {
    override fun invoke() {
        ask(
            if (on) "إخفاء الإعلان" else "إظهار الإعلان",
            "«$t» سيصبح ${if (on) "مخفيًا عن" else "ظاهرًا لـ"} المستخدمين.",
            ToggleAnnouncementActive(id, on),
        )
    }
}
