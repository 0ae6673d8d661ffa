/*
 * Shows the user's dhikr groups and one selected group's daily snapshot in a Compose screen, fed
 * by JSON RPC calls. DhikrGroupsScreen keeps all screen state in remembered MutableState holders.
 * On first composition, loadGroups fills the list. Tapping a card sets sel and starts a snapshot
 * load. Nearly every network action goes through act, which sets busy, clears the message, runs
 * the suspend block in the screen's scope and turns a thrown Exception into a display message via
 * dMsg. Whether sel is null decides between the list view and the detail view. shareSheet and
 * copyClip are small helpers for sending text out of the app.
 */
package co.dalreren.native_

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

/**
 * One row of the get_my_dhikr_groups result, built in loadGroups; members and done are counts
 * whose ratio drives the progress bar.
 */
data class DGroup(
    val id: String, val name: String, val code: String,
    val hide: Boolean, val members: Long, val done: Long, val role: String,
)

// Messages that already contain Arabic are shown as they are; others go through arAuthErr.
private fun dMsg(e: Exception): String {
    /**
     * A null message becomes the empty string, which has no Arabic and so goes to arAuthErr; the
     * range 0x0600..0x06FF is the Unicode Arabic block, so for example "timeout" is passed on
     * while an Arabic server text is kept.
     */
    val m = e.message ?: ""
    return if (m.any { it.code in 0x0600..0x06FF }) m else arAuthErr(m)
}

@Composable
fun DhikrGroupsScreen(back: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // Each MutableState is kept as well as its delegated var so the holder itself can be handed to
    // the setter and click classes and helper functions that write it outside this composable.
    val groupsS = remember { mutableStateOf(listOf<DGroup>()) }; var groups by groupsS
    val loadedS = remember { mutableStateOf(false) }; var loaded by loadedS
    var sel by remember { mutableStateOf<DGroup?>(null) }
    val snapS = remember { mutableStateOf<JSONObject?>(null) }; var snap by snapS
    val msgS = remember { mutableStateOf("") }; var msg by msgS
    val busyS = remember { mutableStateOf(false) }; var busy by busyS
    val gNameS = remember { mutableStateOf("") }; var gName by gNameS
    val gHideS = remember { mutableStateOf(false) }; var gHide by gHideS
    val inviteS = remember { mutableStateOf("") }; var invite by inviteS

    // Runs once when the screen enters composition; loaded is set on both success and failure so
    // the loading line always goes away, with the error left in msg.
    LaunchedEffect(Unit) { try { loadGroups { groups = it; loaded = true } } catch (e: Exception) { msg = dMsg(e); loaded = true } }

    // Selecting a group clears the old snapshot first, so the detail view shows loading rather
    // than the previous group's data; the loader gets a check that is true only while g is still
    // selected, compared by data-class equality over all seven fields.
    fun open(g: DGroup) {
        sel = g
        act(scope, { busy = it }, { msg = it }) { snap = null; GroupSnapLoader(g, snapS) { sel == g }.run() }
    }

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // In the detail view the button returns to the list and clears snapshot and message;
            // only from the list does it call back() to leave the screen.
            TextButton(onClick = { if (sel != null) { sel = null; snap = null; msg = "" } else back() }) { Text("رجوع") }
            Spacer(Modifier.weight(1f))
            Text(sel?.name ?: "مجموعات الذكر", color = gold, fontSize = 18.sp, fontWeight = FontWeight.Bold)
        }
        // Copied to a local so the null check smart-casts; sel is a delegated property and cannot
        // be smart-cast.
        val g = sel
        if (g == null) {
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("إنشاء مجموعة جديدة", color = gold)
                    OutlinedTextField(gName, GroupNameSetter(gNameS), modifier = Modifier.fillMaxWidth(), label = { Text("اسم المجموعة") }, singleLine = true)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text("إخفاء أسماء الأعضاء", modifier = Modifier.weight(1f), fontSize = 14.sp)
                        Switch(gHide, HideNamesSetter(gHideS))
                    }
                    // Both create and join buttons are disabled while busy, so a second request
                    // cannot start before the first ends.
                    Button(onClick = CreateGroupClick(gNameS, msgS, gHideS, groupsS, loadedS, scope, busyS),
                        modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !busy) { Text("إنشاء") }
                }
            }
            Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("الانضمام بكود دعوة", color = gold)
                    OutlinedTextField(invite, InviteCodeSetter(inviteS), modifier = Modifier.fillMaxWidth(), label = { Text("كود الدعوة") }, singleLine = true)
                    Button(onClick = JoinGroupClick(inviteS, msgS, groupsS, loadedS, scope, busyS),
                        modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !busy) { Text("انضمام") }
                }
            }
            if (msg.isNotEmpty()) Text(msg, color = dim, fontSize = 13.sp)
            if (!loaded) Text("جارٍ التحميل…", color = dim)
            else if (groups.isEmpty()) Text("لست عضوًا في أي مجموعة بعد.", color = dim)
            groups.forEach { x ->
                Card(Modifier.fillMaxWidth().clickable { open(x) }, shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = card), border = BorderStroke(1.dp, Color(0xFF1E3A30))) {
                    Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        // Share of members done today, clamped to 0..1: 3 of 4 gives 0.75, 5 of 4
                        // gives 1, and 0 members gives 0 instead of dividing by zero.
                        val pct = if (x.members > 0) (x.done / x.members.toFloat()).coerceIn(0f, 1f) else 0f
                        Row(verticalAlignment = Alignment.Top) {
                            Text(x.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                            // The leading U+200E left-to-right mark keeps "3 / 4" in reading order
                            // inside the right-to-left layout; n prints ASCII digits.
                            Text("\u200e${n(x.done)} / ${n(x.members)}", color = gold)
                        }
                        LinearProgressIndicator(progress = pct,
                            modifier = Modifier.fillMaxWidth().height(6.dp).clip(RoundedCornerShape(50)),
                            color = gold, trackColor = Color(0xFF1E3A30)
                        )
                        Text("ذكروا الله اليوم" + if (x.hide) " • الأسماء مخفية" else "", color = dim, fontSize = 12.sp)
                    }
                }
            }
        } else {
            val s = snap
            // current user's id, to mark "(أنت)"
            val me = Api.uid
            if (msg.isNotEmpty()) Text(msg, color = dim, fontSize = 13.sp)
            when {
                s == null -> {
                    // Loading text appears only while busy; if the load failed, this line is blank
                    // and the error shows in msg above.
                    Text(if (busy) "جارٍ التحميل…" else "", color = dim)
                }
                else -> {
                    // optLong and optBoolean return 0 and false for missing keys, so an incomplete
                    // snapshot shows 0 / 0 with an enabled record button.
                    val members = s.optLong("memberCount")
                    val done = s.optLong("rememberedCount")
                    val mine = s.optBoolean("myRememberedToday")
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Row(verticalAlignment = Alignment.Top) {
                                Text("ذكروا الله اليوم", color = dim, fontSize = 13.sp)
                                Spacer(Modifier.weight(1f))
                                Text("\u200e${n(done)} / ${n(members)}", color = gold, fontWeight = FontWeight.Bold)
                            }
                            LinearProgressIndicator(progress = if (members > 0) (done / members.toFloat()).coerceIn(0f, 1f) else 0f,
                                modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)),
                                color = gold, trackColor = Color(0xFF1E3A30))
                            // Recording is offered only while idle and only if the snapshot says
                            // the user has not yet recorded today.
                            Button(onClick = { recordDhikrAction(scope, busyS, msgS, g, snapS, groupsS, loadedS) },
                                modifier = Modifier.fillMaxWidth().height(48.dp), enabled = !busy && !mine) { DhikrRecordedLabel(mine) }
                        }
                    }
                    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("كود الدعوة", color = dim, fontSize = 12.sp)
                                // Prefers the snapshot's invite code and falls back to the list's
                                // code when the key is missing; if the group object is absent the
                                // result is "", which the next line also replaces with g.code.
                                val gCode = s.optJSONObject("group")?.optString("inviteCode", g.code) ?: ""
                                Text("\u200e${gCode.ifBlank { g.code }}", fontSize = 13.sp)
                            }
                            TextButton(onClick = { shareGroupCode(ctx, s, g) }) { Text("مشاركة الكود") }
                        }
                    }
                    val list = s.optJSONArray("members") ?: JSONArray()
                    // Hiding is read from the snapshot's group object, not from DGroup.hide, so
                    // the detail view follows the newest server state.
                    val hidden = s.optJSONObject("group")?.optBoolean("hideMemberNames") ?: false
                    if (hidden) Text("أسماء الأعضاء مخفية في هذه المجموعة. يظهر العدد فقط.", color = dim, fontSize = 13.sp)
                    else for (i in 0 until list.length()) {
                        val mem = list.getJSONObject(i)
                        val uid = mem.optString("userId")
                        val my = mem.optBoolean("rememberedToday")
                        val reminded = mem.optBoolean("remindedToday")
                        Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(if (my) "✅" else "⏳", fontSize = 18.sp)
                                Spacer(Modifier.width(10.dp))
                                Column(Modifier.weight(1f)) {
                                    Text(mem.optString("displayName") + if (uid == me) " (أنت)" else "", fontSize = 15.sp)
                                    Text(if (my) "ذكر الله اليوم" else "لم يسجّل اليوم", color = dim, fontSize = 12.sp)
                                }
                                // A reminder button is shown only for other members who have not
                                // recorded today, and stays disabled once they were reminded
                                // today.
                                if (!my && uid != me) OutlinedButton(onClick = { reminderAction(scope, busyS, msgS, g, uid, snapS) }, enabled = !busy && !reminded) { ReminderLabel(reminded) }
                            }
                        }
                    }
                    // Refresh reloads the snapshot and the group list together through act, so
                    // busy and errors behave like the other actions.
                    TextButton(onClick = { act(scope, { busy = it }, { msg = it }) { loadGroupSnapAndGroups(g, snapS, groupsS, loadedS) } }) { Text("تحديث") }
                }
            }
        }
    }
}

/**
 * Maps each array element to a DGroup; group_id uses getString, so a missing id throws and the
 * whole load fails, while every other field falls back to "", false or 0.
 */
internal suspend fun loadGroups(set: (List<DGroup>) -> Unit) {
    // Reads and writes go through Api.retry, which does not repeat a refusal (4xx).
    val a = JSONArray(Api.retry { Api.rpc("get_my_dhikr_groups") })
    set((0 until a.length()).map { i ->
        val o = a.getJSONObject(i)
        DGroup(o.getString("group_id"), o.optString("group_name"), o.optString("invite_code"), o.optBoolean("hide_member_names"), o.optLong("member_count"), o.optLong("remembered_count"), o.optString("member_role"))
    })
}

/**
 * The group id is sent as a JSON object string under p_group_id, and the reply is parsed as one
 * JSON object.
 */
internal suspend fun loadSnap(id: String, set: (JSONObject) -> Unit) {
    set(JSONObject(Api.retry { Api.rpc("get_dhikr_group_snapshot", JSONObject().put("p_group_id", id).toString()) }))
}

/**
 * Busy is set and the message cleared synchronously, before the coroutine starts, so the UI
 * disables buttons on the same frame as the tap.
 */
internal fun act(scope: CoroutineScope, setBusy: (Boolean) -> Unit, setMsg: (String) -> Unit, block: suspend () -> Unit) {
    setBusy(true); setMsg("")
    // setBusy(false) follows the try/catch, so it runs after success and after any caught
    // Exception alike.
    scope.launch { try { block() } catch (e: Exception) { setMsg(dMsg(e)) }; setBusy(false) }
}

/**
 * Locale.US keeps digits ASCII whatever the device locale, so 12 prints as "12" and not in
 * Arabic-Indic digits.
 */
private fun n(l: Long) = String.format(Locale.US, "%d", l)

/** يفتح قائمة المشاركة بالنص؛ false إن لم يوجد ما يشارك به. */
internal fun shareSheet(ctx: Context, text: String, title: String? = null): Boolean = try {
    // A null title is allowed by createChooser; FLAG_ACTIVITY_NEW_TASK lets the chooser start when
    // ctx is not an Activity, and any exception from starting it yields false.
    val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
    ctx.startActivity(Intent.createChooser(send, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); true
} catch (_: Exception) { false }

/** ينسخ النص إلى الحافظة ويخبر المستخدم. */
internal fun copyClip(ctx: Context, text: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("آية ريلز", text))
    // The toast is shown after the clip is set, so the user is told only once setPrimaryClip has
    // returned without throwing.
    Toast.makeText(ctx, "تم النسخ", Toast.LENGTH_SHORT).show()
}
