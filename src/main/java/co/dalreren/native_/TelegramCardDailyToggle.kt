/*
 * A callable that takes the new daily-switch value and runs inside runTelegramCard. It sends
 * set-daily with that value and the zone, then reloads the daily flag from the bot, then sets the
 * status message.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class TelegramCardDailyToggle(
    private val zone: String,
    private val daily: MutableState<Boolean>,
    private val msg: MutableState<String>,
    private val sc: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : (Boolean) -> Unit {
    override fun invoke(z: Boolean) {
        runTelegramCard(sc, busy, msg) {
            telegramAct("set-daily", JSONObject().put("enabled", z).put("timezone", zone))
            syncTelegramDailyFromBot(daily)
            msg.value = TelegramCardStrings.msgDailyOnOff(z)
        }
    }
}
