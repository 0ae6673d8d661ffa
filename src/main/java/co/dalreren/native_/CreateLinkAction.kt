/*
 * Requests a link through telegramCardAct with "create-link", stores the returned url and sets the
 * message prompt.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

internal class CreateLinkAction(
    private val urlState: MutableState<String?>,
    private val msgState: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val j = telegramCardAct("create-link")
        val u = j.optString("url")
        // org.json's optString gives an empty string for a missing key, so a missing or blank url
        // is stored as null.
        urlState.value = if (u.isBlank()) null else u
        msgState.value = "افتح الرابط وأرسل /start للبوت ثم اضغط تحقق"
    }
}
