/*
 * A no-argument callable that shows a TimePickerDialog. The picked time goes to set-daily-schedule
 * inside runTelegramCard, and the time and zone state are written back only after that call
 * returns. The preset reads the hour from the first two characters and the minute from the fourth
 * onward, so "18:30" opens at 18:30.
 */
package co.dalreren.native_

import android.app.TimePickerDialog
import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject
import java.util.Locale

// Opens a 24-hour picker preset to the stored "HH:mm" time (09:00 when unreadable)
// and saves the chosen time with the given zone.
internal class TelegramCardTimePicker(
    private val ctx: Context,
    private val zone: String,
    private val time: MutableState<String>,
    private val tz: MutableState<String>,
    private val msg: MutableState<String>,
    private val sc: CoroutineScope,
    private val busy: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        TimePickerDialog(ctx, { _, h, min ->
            val t = String.format(Locale.US, "%02d:%02d", h, min)
            runTelegramCard(sc, busy, msg) {
                telegramAct(
                    "set-daily-schedule",
                    JSONObject().put("dailyAyahTime", t)
                        .put("dailyAyahTimezone", zone),
                )
                writeTelegramTime(time, t)
                writeTelegramTz(tz, zone)
                msg.value = "\u062a\u0645 \u062d\u0641\u0638 \u0627\u0644\u0645\u0648\u0639\u062f"
            }
        }, readTelegramTime(time).take(2).toIntOrNull() ?: 9,
           readTelegramTime(time).drop(3).toIntOrNull() ?: 0, true).show()
    }
}
