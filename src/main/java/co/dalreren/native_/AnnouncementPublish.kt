package co.dalreren.native_

/** نشر الإعلان بعد التحقق من العنوان والنص وتأكيد المستخدم. */
internal class AnnouncementPublish(
    private val title: String,
    private val ask: (String, String, suspend () -> String) -> Unit,
) : (String) -> Unit {
    override fun invoke(body: String) {
        // Blank input shows an error and publishes nothing.
        if (title.isBlank() || body.isBlank()) {
            ask("خطأ", "العنوان والنص مطلوبان") { "" }
            return
        }
        // The preview and the insert both trim the texts.
        ask("نشر إعلان", "سيظهر للمستخدمين فورًا:\n«${title.trim()}»\n${body.trim()}", AnnouncementInsertAction(title, body))
    }
}
