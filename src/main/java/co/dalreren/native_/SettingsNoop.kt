package co.dalreren.native_

/**
 * Makes no call; always returns the same fixed message text.
 */
internal suspend fun settingsNoop(): String {
    return "لم يتم تنفيذ شيء"
}
