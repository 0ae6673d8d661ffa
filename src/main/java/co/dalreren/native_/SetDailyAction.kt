/*
 * Saves the daily setting through telegramCardAct "set-daily", then mirrors it into local state.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class SetDailyAction(
    private val v: Boolean,
    private val zone: String,
    private val daily: MutableState<Boolean>,
    private val msg: MutableState<String>
) : suspend () -> Unit {
    override suspend operator fun invoke() {
        val o = JSONObject().put("dailyAyah", v)
        // The zone is sent only when enabling; turning the setting off sends just the flag.
        if (v) o.put("dailyAyahTimezone", zone)
        // daily changes only if telegramCardAct returns without throwing.
        telegramCardAct("set-daily", o); daily.value = v; msg.value = "تم الحفظ"
    }
}
