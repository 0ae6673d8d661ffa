/*
 * Validates typed amount text, then hands ask a title, a message and a suspend action that calls
 * addVideoCredits for uid.
 */
package co.dalreren.native_

internal class UsersWAmountInput(

    private val ask: (String, String, suspend () -> String) -> Unit,
    private val name: String,
    private val em: String,
    private val uid: String
) : (String) -> Unit {
    override fun invoke(v: String) {
        val a = v.toIntOrNull()
        // Blank, non-numeric, "0" or "1001" all fail here, while 1 and 1000 pass.
        if (a == null || a < 1 || a > 1000) {
            ask("خطأ", "أدخل رقمًا صحيحًا بين 1 و1000") { usersBadAmountNoop() }
            return
        }
        ask("إضافة رصيد", "سيتم إضافة $a فيديو إلى رصيد المستخدم $name ($em).") {
            addVideoCredits(uid, a)
        }
    }
}
