/*
 * Sends the reminder through Api.retry, then reloads only the group snapshot, not the group list,
 * before setting the confirmation message.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal suspend fun sendReminderAndReload(
    group: DGroup,
    uid: String,
    snap: MutableState<JSONObject?>,
    msg: MutableState<String>,
) {
    Api.retry { sendGroupReminder(group, uid) }
    loadSnap(group.id) { snap.value = it }
    msg.value = "تم إرسال التذكير."
}
