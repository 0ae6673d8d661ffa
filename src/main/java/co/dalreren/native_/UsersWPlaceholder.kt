package co.dalreren.native_

/**
 * The action for the error dialog; it makes no call and only returns text.
 */
internal suspend fun usersWPlaceholder(): String {
    return "لم يتم تنفيذ شيء"
}
