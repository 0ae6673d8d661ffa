/*
 * Saves the announcements flag through telegramCardAct "set-notifications", then mirrors it into
 * local state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetAnnouncementsAction(
    private val v: Boolean,
    private val nEx: MutableState<Boolean>,
    private val nAnn: MutableState<Boolean>,
    private val msg: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        // Both flags are sent each time: exports from its current state, announcements from v.
        val o = JSONObject().put("notifyExports", nEx.value).put("notifyAnnouncements", v)
        // State and message change only after telegramCardAct returns, so if it throws, nAnn keeps
        // its old value.
        telegramCardAct("set-notifications", o); nAnn.value = v; msg.value = "تم الحفظ"
    }
}
