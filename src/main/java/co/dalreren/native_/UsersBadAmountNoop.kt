package co.dalreren.native_

/**
 * The action for the error dialog; it makes no call and only returns text.
 */
internal suspend fun usersBadAmountNoop(): String {
    return "لم يتم تنفيذ شيء"
}
