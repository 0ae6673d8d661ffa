package co.dalreren.native_

// Opens a numeric form for adding video credits to the user.
internal class VideoCreditsFormAction(
    private val form: (FormSpec) -> Unit,
    private val name: String,
    private val ask: (String, String, suspend () -> String) -> Unit,
    private val em: String,
    private val uid: String,
) : () -> Unit {
    override fun invoke() {
        // Nothing is sent from here; the form carries UsersWAmountInput, which gets ask, name, em
        // and uid.
        form(
            FormSpec(
                "إضافة رصيد فيديو إلى $name",
                "عدد الفيديوهات",
                "",
                true,
                UsersWAmountInput(ask, name, em, uid),
            ),
        )
    }
}
