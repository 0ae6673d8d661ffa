/*
 * Wires a record-dhikr action into act, passing lambdas that set the busy flag and message, and
 * runs recordDhikrAndReload with the caller's states as the work.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal fun recordDhikrAction(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    msg: MutableState<String>,
    group: DGroup,
    snap: MutableState<JSONObject?>,
    groups: MutableState<List<DGroup>>,
    loaded: MutableState<Boolean>,
) {
    act(scope, { busy.value = it }, { msg.value = it }) {
        recordDhikrAndReload(group, snap, groups, loaded, msg)
    }
}
