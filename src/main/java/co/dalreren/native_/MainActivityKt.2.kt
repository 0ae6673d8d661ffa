/*
 * Turns an authentication error's text into a fixed message by lowercased substring matching, with
 * no shared state or call order.
 */
package co.dalreren.native_

// Maps raw authentication error text to a user-facing Arabic message; unknown errors pass through.
fun arAuthErr(m: String?): String {
    // A null input becomes empty and case is folded, so "Invalid Login" matches, and a null input
    // reaches the generic fallback.
    val s = (m ?: "").lowercase()
    // Branches are tried top to bottom and the first match wins, so text with both "weak" and
    // "rate limit" gets the weak-password message.
    return when {
        s.contains("already registered") || s.contains("already been registered") || s.contains("user_already_exists") ->
            "هذا البريد مسجّل بالفعل. سجّل الدخول أو استعد كلمة المرور."
        s.contains("invalid login") || s.contains("invalid_credentials") ->
            "البريد أو كلمة المرور غير صحيحة."
        s.contains("not confirmed") ->
            "لم يتم تأكيد البريد بعد. افتح رسالة التأكيد في بريدك ثم سجّل الدخول."
        s.contains("at least") || s.contains("weak") ->
            "كلمة المرور ضعيفة. استخدم 6 أحرف على الأقل."
        s.contains("valid email") || s.contains("invalid email") || (s.contains("email address") && s.contains("invalid")) ->
            "اكتب بريدًا إلكترونيًا صحيحًا."
        // Any text containing "seconds" counts as rate limiting here.
        s.contains("rate limit") || s.contains("too many") || s.contains("seconds") ->
            "محاولات كثيرة. انتظر قليلًا ثم حاول مرة أخرى."
        s.contains("signups not allowed") || s.contains("signup is disabled") || s.contains("signups are disabled") ->
            "التسجيل مغلق مؤقتًا من إدارة الموقع."
        s.contains("anonymous") ->
            "اكتب البريد وكلمة المرور أولًا."
        s.contains("unable to resolve") || s.contains("timeout") || s.contains("failed to connect") ->
            "تعذر الاتصال بالإنترنت. تحقق من الشبكة وحاول مرة أخرى."
        else -> m ?: "حدث خطأ. حاول مرة أخرى."
    }
}
