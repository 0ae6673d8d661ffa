/*
 * Shows and edits a Telegram bot link and its notification preferences through a server function
 * named "telegram-account", selected by an action name in a JSON body. On entering composition the
 * card loads "status". While unlinked, it asks for a deep link with "start", opens it and
 * re-checks. Once linked, switches and a time picker each send "save" and update local state.
 * Every network step runs through a helper that sets busy, which disables the controls, and puts
 * any exception into the shared message line. The top-level helpers repeat the load and run
 * pattern over passed-in MutableState holders.
 */
package co.dalreren.native_

import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TelegramCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var linked by remember { mutableStateOf(false) }
    var username by remember { mutableStateOf("") }
    var notifyExports by remember { mutableStateOf(true) }
    var notifyAnnouncements by remember { mutableStateOf(true) }
    var dailyAyah by remember { mutableStateOf(false) }
    // Starts at "09:00", the same fallback load uses when status gives no time, so the picker and
    // label agree before the first response arrives.
    var dailyTime by remember { mutableStateOf("09:00") }
    // Stays empty until status or a time save fills it, so the label can briefly show empty
    // parentheses.
    var tz by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // While null, the open-bot and verify buttons stay hidden; it is set only after "start"
    // returns a non-empty link.
    var deepLink by remember { mutableStateOf<String?>(null) }
    // Read from the device default zone on each recomposition and sent with every daily-ayah save.
    val clientTz = TimeZone.getDefault().id

    // A default argument is evaluated per call, so each call gets a fresh JSONObject; this matters
    // because telegramAct writes "action" into the object it receives.
    suspend fun act(action: String, extra: JSONObject = JSONObject()): JSONObject = telegramAct(action, extra)

    // When the response has no "link" object, every field takes its fallback. For example,
    // {"linked":false} gives username "", both notifications true, dailyAyah false and time
    // "09:00".
    suspend fun load() {
        try {
            val res = act("status")
            linked = res.optBoolean("linked")
            val link = res.optJSONObject("link")
            username = link?.optString("telegram_username", "") ?: ""
            notifyExports = link?.optBoolean("notify_exports", true) ?: true
            notifyAnnouncements = link?.optBoolean("notify_announcements", true) ?: true
            dailyAyah = link?.optBoolean("daily_ayah", false) ?: false
            // Keeps only the first five characters, so "09:00:00" becomes "09:00", the HH:mm form
            // that the picker parser and the label expect.
            dailyTime = (link?.optString("daily_ayah_time", "09:00") ?: "09:00").take(5)
            tz = link?.optString("daily_ayah_timezone", "") ?: ""
        } catch (e: Exception) {
            // On failure only the message changes, and all other state keeps its previous values.
            msg = "تعذر تحميل حالة Telegram: ${e.message}"
        }
    }

    // Runs an action while marking the card busy; failures end up in the message line.
    fun run(block: suspend () -> Unit) {
        // The scope comes from rememberCoroutineScope, so the launched work is tied to this card's
        // time in composition.
        scope.launch {
            busy = true
            try { block() } catch (e: Exception) { msg = "فشل: ${e.message}" }
            // Reached after success or after a caught exception, which re-enables the controls.
            busy = false
        }
    }

    // The Unit key runs load once per entry into composition, not on every recomposition.
    LaunchedEffect(Unit) {
        load()
    }

    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Card)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("Telegram", color = Gold)
            if (!linked) {
                Text("اربط حسابك بالبوت لتصلك الفيديوهات وآية اليوم.", color = Dim, fontSize = 13.sp)
                Button(
                    onClick = {
                        run {
                            // Clears any earlier message so a stale result does not stay next to
                            // the new attempt.
                            msg = ""
                            val r = act("start")
                            // An "already" reply only sets a message; the local linked flag stays
                            // false until a later load reads it.
                            if (r.optBoolean("already")) {
                                msg = "حسابك مرتبط بالفعل."
                            } else {
                                val link = r.optString("link", "")
                                if (link.isNotEmpty()) {
                                    deepLink = link
                                    msg = "افتح الرابط وأرسل /start ثم عد وحدّث."
                                } else msg = "تعذر إنشاء رابط."
                            }
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !busy,
                ) { Text("ربط الحساب") }
                if (deepLink != null) {
                    // Opens the link with ACTION_VIEW, so whatever app handles that URI receives
                    // it.
                    Button(onClick = { deepLink?.let { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it))) } }, modifier = Modifier.fillMaxWidth()) { Text("افتح البوت") }
                    OutlinedButton(onClick = {
                        run {
                            // load runs first so the message below reflects the freshly read
                            // linked flag.
                            load()
                            msg = if (linked) "تم ربط الحساب ✅" else "لم يكتمل الربط بعد."
                        }
                    }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("تحققت من الربط") }
                }
            } else {
                Text("مربوط${if (username.isNotBlank()) " (@${username})" else ""}", fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("إشعار عند انتهاء التصدير", Modifier.weight(1f))
                    // The switch flips local state at once, before the save. The block reads
                    // notifyExports when it runs, which is after v is assigned.
                    Switch(checked = notifyExports, enabled = !busy, onCheckedChange = { v ->
                        notifyExports = v; run {
                            // Both notification flags are sent together, so each save carries the
                            // current value of the other switch as well.
                            val r = act("save", JSONObject().put("notify_exports", notifyExports).put("notify_announcements", notifyAnnouncements))
                            // Only notifyExports is reconciled with the server's echo; if the
                            // reply lacks "link", the local value stays.
                            val l = r.optJSONObject("link"); notifyExports = l?.optBoolean("notify_exports", notifyExports) ?: notifyExports
                            msg = "تم الحفظ ✅"
                        }
                    })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("إشعارات الإعلانات", Modifier.weight(1f))
                    Switch(checked = notifyAnnouncements, enabled = !busy, onCheckedChange = { v ->
                        notifyAnnouncements = v; run {
                            val r = act("save", JSONObject().put("notify_exports", notifyExports).put("notify_announcements", notifyAnnouncements))
                            // Same as the exports switch, but only notifyAnnouncements is taken
                            // back from the reply.
                            val l = r.optJSONObject("link"); notifyAnnouncements = l?.optBoolean("notify_announcements", notifyAnnouncements) ?: notifyAnnouncements
                            msg = "تم الحفظ ✅"
                        }
                    })
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("آية اليوم", Modifier.weight(1f))
                    Switch(checked = dailyAyah, enabled = !busy, onCheckedChange = { v ->
                        dailyAyah = v; run {
                            // The reply is not read here, and the device time zone goes with every
                            // toggle.
                            act("save", JSONObject().put("daily_ayah", dailyAyah).put("daily_ayah_timezone", clientTz))
                            msg = "تم الحفظ ✅"
                        }
                    })
                }
                // The time row appears only while daily ayah is on locally.
                if (dailyAyah) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The leading left-to-right mark keeps "HH:mm" and the zone in reading
                        // order inside right-to-left text.
                        Text("\u200e${dailyTime}  (${tz})", Modifier.weight(1f), fontSize = 13.sp)
                        // A malformed time falls back per part. For example, "" gives hour 9 and
                        // minute 0. The final true argument selects a 24-hour picker.
                        OutlinedButton(onClick = {
                            val parts = dailyTime.split(":")
                            TimePickerDialog(
                                context,
                                { _, hour, minute ->
                                    val picked = String.format(Locale.US, "%02d:%02d", hour, minute)
                                    // The picked time is formatted with Locale.US so the digits
                                    // stay ASCII, for example 7 and 5 give "07:05". Local time and
                                    // zone change only after the save returns, so a failed save
                                    // keeps the old label.
                                    run {
                                        act("save", JSONObject().put("daily_ayah_time", picked).put("daily_ayah_timezone", clientTz))
                                        dailyTime = picked
                                        tz = clientTz
                                        msg = "تم الحفظ ✅"
                                    }
                                },
                                parts.getOrNull(0)?.toIntOrNull() ?: 9,
                                parts.getOrNull(1)?.toIntOrNull() ?: 0,
                                true,
                            ).show()
                        }) { Text("تغيير") }
                    }
                }
                OutlinedButton(onClick = {
                    run {
                        msg = ""
                        // After unlink, only linked and username are cleared; the preference flags
                        // keep their values until the next load.
                        act("unlink")
                        linked = false; username = ""; msg = "تم فصل الحساب."
                    }
                }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("فصل الحساب") }
            }
            // One message line is shared by all actions, so the last action to finish decides what
            // is shown.
            if (msg.isNotEmpty()) Text(msg, color = Gold, fontSize = 12.sp)
        }
    }
}

/** يستدعي دالة الخادم telegram-account بالفعل المطلوب وحقوله؛ الرد كائن JSON. */
internal suspend fun telegramAct(action: String, extra: JSONObject = JSONObject()): JSONObject {
    // Writes "action" into the caller's object, replacing any earlier value. A response that is
    // not a JSON object makes the constructor throw, and callers catch that.
    extra.put("action", action)
    return JSONObject(Api.fn("telegram-account", extra.toString()))
}

internal suspend fun telegramCardAct(action: String, extra: JSONObject = JSONObject()): JSONObject = telegramAct(action, extra)

/** ينفّذ فعلًا للبطاقة وهي مشغولة (الأزرار معطلة)؛ أي خطأ يظهر في سطر الرسالة. */
internal fun runTelegramCard(scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String>, block: suspend () -> Unit) {
    // Behaves like the card's own run, but works on passed-in state holders so it can be driven
    // outside the composable.
    scope.launch {
        busy.value = true
        try { block() } catch (e: Exception) { msg.value = "فشل: ${e.message}" }
        busy.value = false
    }
}

internal fun telegramCardRun(scope: CoroutineScope, busy: MutableState<Boolean>, msg: MutableState<String>, block: suspend () -> Unit) =
    runTelegramCard(scope, busy, msg, block)

/** حالة الربط وتفضيلات البوت من status؛ الفشل يظهر في الرسالة. */
internal suspend fun telegramCardLoad(
    linked: MutableState<Boolean>, uname: MutableState<String?>, nEx: MutableState<Boolean>, nAnn: MutableState<Boolean>,
    daily: MutableState<Boolean>, time: MutableState<String?>, tz: MutableState<String?>, msg: MutableState<String>,
) {
    // Unlike the card's load, a blank or missing username or zone becomes null here instead of "".
    try {
        val res = telegramAct("status")
        linked.value = res.optBoolean("linked")
        val link = res.optJSONObject("link")
        // optString with no default gives "" for a missing key, and takeIf turns that into null.
        uname.value = link?.optString("telegram_username")?.takeIf { it.isNotBlank() }
        nEx.value = link?.optBoolean("notify_exports", true) ?: true
        nAnn.value = link?.optBoolean("notify_announcements", true) ?: true
        daily.value = link?.optBoolean("daily_ayah", false) ?: false
        time.value = (link?.optString("daily_ayah_time", "09:00") ?: "09:00").take(5)
        tz.value = link?.optString("daily_ayah_timezone")?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        msg.value = "تعذر تحميل حالة Telegram: ${e.message}"
    }
}

/** يقرأ من البوت هل آية اليوم مفعّلة فعلًا. */
internal suspend fun syncTelegramDailyFromBot(daily: MutableState<Boolean>) {
    // Keeps the current value when the reply has no "link". Exceptions are not caught here, so
    // callers need their own handling, for example through runTelegramCard.
    daily.value = telegramAct("status").optJSONObject("link")?.optBoolean("daily_ayah", daily.value) ?: daily.value
}

internal object TelegramCardStrings {
    /**
     * Picks the on or off confirmation text from the flag.
     */
    fun msgDailyOnOff(on: Boolean) = if (on) "تم تفعيل آية اليوم" else "تم إيقاف آية اليوم"
}

// قراءة وكتابة حالة البطاقة لأفعالها المنفصلة
internal fun readTelegramTime(s: MutableState<String>): String = s.value
internal fun writeTelegramTime(s: MutableState<String>, v: String) { s.value = v }
internal fun writeTelegramTz(s: MutableState<String>, v: String) { s.value = v }
internal fun writeTelegramLinked(s: MutableState<Boolean>, v: Boolean) { s.value = v }
internal fun writeTelegramUrl(s: MutableState<String?>, v: String?) { s.value = v }
