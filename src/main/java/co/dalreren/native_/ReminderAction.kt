/*
 * Wraps sendReminderAndReload in act with setters for the busy flag and message, passing uid
 * through as the member to remind.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun reminderAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    group: DGroup,
    uid: String,
    snap: MutableState<JSONObject?>,
) {
    act(scope, { busy.value = it }, { msg.value = it }) {
        sendReminderAndReload(group, uid, snap, msg)
    }
}
