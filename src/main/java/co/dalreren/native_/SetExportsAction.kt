/*
 * Saves the exports flag through telegramCardAct "set-notifications", then mirrors it into local
 * state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetExportsAction(
    private val v: Boolean,
    private val nAnn: MutableState<Boolean>,
    private val nEx: MutableState<Boolean>,
    private val msg: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Both flags are sent each time: announcements from its current state, exports from v.
        val o = JSONObject().put("notifyExports", v).put("notifyAnnouncements", nAnn.value)
        // State and message change only after telegramCardAct returns, so if it throws, nEx keeps
        // its old value.
        telegramCardAct("set-notifications", o); nEx.value = v; msg.value = "تم الحفظ"
    }
}
