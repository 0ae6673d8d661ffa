/*
 * لوحة الإدارة (التبويب 5، للمدير فقط). أقسام تُحمَّل بيانات كل منها من الخادم إلى data (القسم، البيانات)،
 * ونافذة تأكيد ask تنفّذ الإجراء بعد الموافقة وتعرض نتيجته ثم تعيد تحميل القسم، ونافذة نموذج FormSpec
 * بحقل واحد، ونافذة اختيار. الأقسام نفسها يرسمها AdminScreenItemContent.
 */
package co.dalreren.native_

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/** نموذج بحقل واحد: العنوان، تسمية الحقل، قيمته الأولى، رقمي أم نص، وما يُستدعى بالقيمة عند الموافقة. */
class FormSpec(val title: String, val label: String, val value: String, val isNumber: Boolean, val onSubmit: (String) -> Unit)

/**
 * Each chip's index in this list is the section number handed to loadSection and compared with
 * sec, so the order must match loadSection's branches; index 6 has no branch of its own and gets
 * the font assets through the else case.
 */
private val SECTIONS = listOf("الإحصائيات", "المستخدمون", "الباقات", "الإعلانات", "تيليجرام", "الخلفيات", "الخطوط", "الإعدادات")

/**
 * Maps the array to its objects in order; an empty array gives an empty list, and getJSONObject
 * throws if any element is not an object.
 */
private fun JSONArray.objs() = (0 until length()).map { getJSONObject(it) }
/**
 * optString turns a JSON null into the text "null", so isNull is checked first and a null or
 * absent key both give "".
 */
private fun JSONObject.str(k: String) = if (isNull(k)) "" else optString(k)

/** بيانات القسم كما يحفظها الخادم: كائن للأقسام 0 و4 و7 وقائمة لغيرها. */
private suspend fun loadSection(s: Int): Any = when (s) {
    // The RPC reply is raw JSON text, parsed here into an object; the REST branches below already
    // return a JSONArray.
    0 -> JSONObject(Api.rpc("admin_get_analytics"))
    1 -> JSONArray(Api.rpc("admin_list_users")).objs()
    // Plans come back ordered by monthly limit, smallest first, and the cards keep that order.
    2 -> Api.get("video_plans?select=*&order=monthly_video_limit.asc").objs()
    3 -> Api.get("announcements?select=*&order=created_at.desc").objs()
    4 -> JSONObject(Api.rpc("admin_get_telegram_settings"))
    // The in.(...) filter fetches both image and video backgrounds in one request, newest first.
    5 -> Api.get("assets?select=*&kind=in.(background_image,background_video)&order=created_at.desc").objs()
    7 -> JSONObject(Api.rpc("get_app_settings"))
    else -> Api.get("assets?select=*&kind=eq.font&order=created_at.desc").objs()
}

/**
 * FlowRow needs the experimental layout opt-in. State lives here: sec is the chosen section, data
 * pairs a section number with its loaded payload, and the three dialog states (asking, formSp,
 * picker) are each shown whenever they are non-null.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun AdminScreen() {
    val scope = rememberCoroutineScope()
    val sec = remember { mutableStateOf(0) }
    // The section number in the pair lets the screen tell that the stored payload belongs to an
    // earlier section, so the old payload can stay in place while the spinner shows.
    val data = remember { mutableStateOf<Pair<Int, Any?>?>(null) }
    val err = remember { mutableStateOf("") }
    val allPlans = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val formSp = remember { mutableStateOf<FormSpec?>(null) }
    // Title, options as (key, display name) pairs, and the callback that receives the chosen key.
    val picker = remember { mutableStateOf<Triple<String, List<Pair<String, String>>, (String) -> Unit>?>(null) }
    // Title, body and the suspend action run on confirm; the action's returned text is shown
    // afterwards unless it is blank.
    var asking by remember { mutableStateOf<Triple<String, String, suspend () -> String>?>(null) }
    var result by remember { mutableStateOf<String?>(null) }
    // While true, both dialog buttons are disabled and outside taps cannot dismiss the
    // confirmation.
    var busy by remember { mutableStateOf(false) }
    // A counter whose only job is to change, so that the load effect reruns for the same section
    // after an action.
    var reload by remember { mutableStateOf(0) }
    // Only opens the confirmation; nothing runs until the admin presses continue.
    val ask: (String, String, suspend () -> String) -> Unit = { t, b, a -> asking = Triple(t, b, a) }
    // يُعاد التحميل عند تغيير القسم وبعد كل إجراء
    LaunchedEffect(sec.value, reload) {
        // Clears the previous error but keeps the old data until the new load succeeds.
        err.value = ""
        // Catching CancellationException first and rethrowing it keeps a cancelled load (section
        // switched, screen left) from being reported as an error.
        try {
            // The users section also needs the plan list, and it is fetched first; if it fails,
            // the error is set and the section data is not loaded.
            if (sec.value == 1) allPlans.value = Api.get("video_plans?select=plan_key,display_name&order=monthly_video_limit.asc").objs()
            // The section number is read before the suspending load; if sec or reload changes
            // meanwhile, the effect's coroutine is cancelled, so a late result is not stored.
            data.value = sec.value to loadSection(sec.value)
        } catch (e: CancellationException) { throw e } catch (e: Exception) { err.value = e.message ?: "تعذر التحميل" }
    }
    // The whole panel is one scrolling column, so the section content is not lazily laid out.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("لوحة الإدارة", color = gold, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Positional FilterChip arguments are selected, onClick and label; choosing a chip
            // changes sec, which restarts the load effect.
            SECTIONS.forEachIndexed { i, t -> FilterChip(sec.value == i, { sec.value = i }, { Text(t, fontSize = 12.sp) }) }
        }
        // An error is shown instead of the spinner; the spinner shows while data is null or still
        // holds another section's payload.
        if (err.value.isNotEmpty()) AdminScreenBoxItem(err)
        else if (data.value?.first != sec.value) CircularProgressIndicator(color = gold)
        // Receives the state holders themselves, not their current values.
        AdminScreenItemContent(ask, formSp, picker, data, sec, allPlans)
    }
    // On confirm, the action runs in the composition's scope: busy blocks further input, then the
    // dialog closes, any non-blank message is shown, and the section reloads.
    asking?.let { (t, b, action) ->
        AlertDialog(onDismissRequest = { if (!busy) asking = null },
            confirmButton = { TextButton(enabled = !busy, onClick = {
                busy = true
                scope.launch {
                    // A failure becomes a "failed: message" text shown like a normal result;
                    // cancellation is rethrown so it ends the coroutine.
                    val r = try { action() } catch (e: CancellationException) { throw e } catch (e: Exception) { "فشل: ${e.message}" }
                    busy = false; asking = null
                    // An action returning "" closes the dialog without showing a result dialog.
                    if (r.isNotBlank()) result = r
                    // Runs after failures too, so the section always reflects the server's state
                    // after an action.
                    reload++
                }
            }) { AdminContinueLabel() } },
            dismissButton = { TextButton(enabled = !busy, onClick = { asking = null }) { AdminAskCancelLabel() } },
            title = { Text(t) }, text = { Text(b) })
    }
    // The result dialog only has OK; dismissing it changes nothing else.
    result?.let { r ->
        AlertDialog(onDismissRequest = { result = null }, confirmButton = { TextButton({ result = null }) { AdminOkLabel() } }, text = { Text(r) })
    }
    // Form dialog for the FormSpec in formSp; the field text is handed to onSubmit unchecked.
    formSp.value?.let { f ->
        var v by remember(f) { mutableStateOf(f.value) }
        AlertDialog(onDismissRequest = { formSp.value = null },
            // يُغلق النموذج قبل onSubmit لأن الخطوة التالية قد تفتح نموذجًا آخر (نص الإعلان بعد عنوانه)
            confirmButton = { TextButton({ formSp.value = null; f.onSubmit(v) }) { AdminOkLabel() } },
            dismissButton = { TextButton({ formSp.value = null }) { AdminFormCancelLabel() } },
            title = { Text(f.title) },
            text = {
                OutlinedTextField(v, { v = it }, Modifier.fillMaxWidth(), label = { Text(f.label) }, singleLine = f.isNumber,
                    keyboardOptions = KeyboardOptions(keyboardType = if (f.isNumber) KeyboardType.Number else KeyboardType.Text))
            })
    }
    // Tapping an option closes the picker before calling pick with its key; AlertDialog requires a
    // confirm slot, which gets a composable that draws nothing.
    picker.value?.let { (t, opts, pick) ->
        AlertDialog(onDismissRequest = { picker.value = null }, confirmButton = { AdminNoConfirmButton() },
            dismissButton = { TextButton({ picker.value = null }) { AdminFormCancelLabel() } },
            title = { Text(t) },
            text = { Column { opts.forEach { (k, name) -> TextButton({ picker.value = null; pick(k) }) { Text(name) } } } })
    }
}

/** إطار بطاقة لعنصر في لوحة الإدارة. */
@Composable
fun AdminCard(content: @Composable BoxScope.() -> Unit) =
    Box(Modifier.fillMaxWidth().background(card, RoundedCornerShape(14.dp)).padding(12.dp), content = content)

/**
 * The weighted spacer pushes the value to the far end of the row; the leading U+200E left-to-right
 * mark keeps numbers and Latin text from being reordered inside right-to-left text.
 */
@Composable
private fun StatRow(t: String, v: String) = Row(Modifier.fillMaxWidth()) {
    Text(t, color = dim, fontSize = 13.sp); Spacer(Modifier.weight(1f)); Text("\u200e$v", fontWeight = FontWeight.Bold)
}

/**
 * Pairs of server key and row label; this list fixes the row order, and keys absent from the reply
 * are skipped.
 */
private val ANALYTICS = listOf("users" to "المستخدمون", "admins" to "المديرون", "new_users_7d" to "مستخدمون جدد (7 أيام)",
    "projects" to "المشاريع", "saved_videos" to "الفيديوهات المحفوظة", "videos_this_month" to "فيديوهات هذا الشهر",
    "active_announcements" to "الإعلانات الظاهرة", "suggestions" to "الاقتراحات")

/** أرقام يحسبها الخادم (admin_get_analytics)، ومعها عدد المشتركين في كل باقة. */
@Composable
fun Analytics(o: JSONObject) {
    AdminCard { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // toString prints numbers as sent; a JSON null value prints as "null".
        for ((k, t) in ANALYTICS) if (o.has(k)) StatRow(t, o.opt(k).toString())
        o.optJSONObject("plans")?.let { p ->
            Text("المشتركون حسب الباقة", color = gold, fontSize = 13.sp)
            // Plan keys are sorted alphabetically and shown raw, not by display name.
            for (k in p.keys().asSequence().sorted()) StatRow(k, p.opt(k).toString())
        }
    } }
}

/**
 * One card per user from admin_list_users; the two buttons' click handlers are built by
 * ChangePlanAction and VideoCreditsFormAction from this user's fields.
 */
@Composable
fun UsersW(l: List<JSONObject>, plans: List<JSONObject>, ask: (String, String, suspend () -> String) -> Unit,
           form: (FormSpec) -> Unit, pick: (String, List<Pair<String, String>>, (String) -> Unit) -> Unit) {
    for (u in l) AdminCard {
        // optString gives "" for a missing id; str gives "" for a null email.
        val uid = u.optString("id"); val em = u.str("email")
        // A blank display name falls back to the email.
        val name = u.str("display_name").ifBlank { em }
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(name, fontWeight = FontWeight.Bold)
            Text("\u200e$em", color = dim, fontSize = 12.sp)
            // Example: plan null, extra_credits 3, role "admin" gives "الباقة: free • رصيد إضافي:
            // 3 • مدير"; a missing extra_credits shows 0.
            Text("الباقة: ${u.str("plan").ifBlank { "free" }} • رصيد إضافي: ${u.optInt("extra_credits")}" +
                (if (u.str("role") == "admin") " • مدير" else ""), fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(ChangePlanAction(pick, name, plans, ask, em, u, uid)) { AdminChangePlanLabel() }
                OutlinedButton(VideoCreditsFormAction(form, name, ask, em, uid)) { AdminAddCreditsLabel() }
            }
        }
    }
}

/**
 * Each card reads limit, retention and active flag once and passes all three to every action,
 * because savePlan writes them together.
 */
@Composable
fun PlansW(l: List<JSONObject>, ask: (String, String, suspend () -> String) -> Unit, form: (FormSpec) -> Unit) {
    for (p in l) AdminCard {
        val key = p.optString("plan_key"); val lim = p.optInt("monthly_video_limit")
        // is_active defaults to true when the key is absent.
        val ret = p.optInt("video_retention_days"); val act = p.optBoolean("is_active", true)
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text("${p.str("display_name").ifBlank { key }} ($key)", fontWeight = FontWeight.Bold)
            Text("الحد الشهري: $lim • الاحتفاظ: $ret يوم • ${if (act) "مفعّلة" else "معطّلة"}", fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                OutlinedButton(PlanLimitForm(form, key, lim, ask, ret, act, p)) { AdminPlanLimitLabel() }
                OutlinedButton(PlanRetentionForm(form, key, ret, ask, lim, act, p)) { AdminRetentionLabel() }
                // PlansWToggleLabel(act) returns a RowScope content lambda, which is invoked here
                // with the button's own RowScope.
                OutlinedButton(PlanToggleAction(lim, ret, act, ask, key, p)) { PlansWToggleLabel(act)(this) }
            }
        }
    }
}

/** يحفظ حد الباقة وأيام الاحتفاظ وحالتها معًا بعد التأكيد؛ change يصف التغيير للمدير. */
internal fun savePlan(ask: (String, String, suspend () -> String) -> Unit, key: String, p: JSONObject,
                      lim: Int, ret: Int, act: Boolean, change: String) {
    // The PATCH always sends all three columns, so a caller changing one must pass the plan's
    // current values for the other two; the returned text becomes the result message.
    ask("تعديل باقة ${p.str("display_name").ifBlank { key }}", change) {
        Api.patch("video_plans", "plan_key=eq.$key",
            JSONObject().put("monthly_video_limit", lim).put("video_retention_days", ret).put("is_active", act))
        "تم حفظ الباقة $key"
    }
}

@Composable
fun AnnouncementsW(l: List<JSONObject>, ask: (String, String, suspend () -> String) -> Unit, form: (FormSpec) -> Unit) {
    // خطوتان: العنوان ثم النص (AnnouncementTextForm)
    Button({ form(FormSpec("إعلان جديد", "العنوان", "", false, AnnouncementTextForm(form, ask))) }) { AdminNewAnnouncementLabel() }
    // One card per announcement, newest first as loaded; a missing is_active counts as hidden.
    for (a in l) AdminCard {
        val id = a.optString("id"); val t = a.str("title"); val on = a.optBoolean("is_active")
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(t, fontWeight = FontWeight.Bold)
            Text(a.str("body"), fontSize = 13.sp)
            Text(if (on) "ظاهر للمستخدمين" else "مخفي", color = dim, fontSize = 12.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(ToggleAnnouncementConfirm(ask, on, t, id)) { ToggleButtonLabel(on) }
                OutlinedButton(ConfirmDeleteAnnouncement(ask, t, id)) { AdminDeleteLabel() }
            }
        }
    }
}

/** إعداد تيليجرام كما يحفظه الخادم (admin_get_telegram_settings): البوت وقناة النشر وعدد الحسابات المرتبطة. */
@Composable
fun Telegram(o: JSONObject) {
    // Read-only: this section has no actions.
    AdminCard { Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text("إعداد تيليجرام", color = gold)
        // ifBlank { null } turns an empty username into null so the "not set" text applies;
        // otherwise the name gets an @ prefix.
        StatRow("البوت", o.str("bot_username").ifBlank { null }?.let { "@$it" } ?: "غير مضبوط")
        StatRow("قناة النشر", o.str("channel").ifBlank { "غير مضبوطة" })
        // A missing linked_users count shows 0.
        StatRow("الحسابات المرتبطة", o.optInt("linked_users").toString())
    } }
}

/** الخلفيات (صور وفيديو) أو الخطوط من جدول assets. */
@Composable
fun Assets(l: List<JSONObject>, fonts: Boolean) {
    // The empty message is drawn and the loop then draws nothing.
    if (l.isEmpty()) Text("لا توجد عناصر", color = dim)
    for (a in l) AdminCard {
        // Any kind other than background_video or font, including an empty one, is labelled as an
        // image.
        val kind = when (a.str("kind")) { "background_video" -> "فيديو"; "font" -> "خط"; else -> "صورة" }
        // Drops blank values and the literal text "null", so either counts as no required feature.
        val feat = a.str("required_feature").takeIf { it.isNotBlank() && it != "null" }
        Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // Untitled fonts get a fixed label; untitled backgrounds show the file name, the path
            // after its last slash.
            Text(a.str("title").ifBlank { if (fonts) "خط الموقع" else a.str("path").substringAfterLast('/') }, fontWeight = FontWeight.Bold)
            // The feature key is looked up among PLAN_FEATURES pairs by first element to show its
            // second; an unknown key is shown raw, and no key shows "available to all".
            Text("$kind • " + (feat?.let { f -> PLAN_FEATURES.firstOrNull { it.first == f }?.second ?: f } ?: "متاح للجميع"), color = dim, fontSize = 12.sp)
            Text("\u200e" + a.str("path"), color = dim, fontSize = 11.sp)
        }
    }
}

/**
 * Labels for known setting keys; label() falls back to the raw key for any other key the server
 * returns.
 */
private val SETTING_LABELS = mapOf("platform_name" to "اسم المنصة", "splash_enabled" to "شاشة الإطلاق",
    "splash_media_type" to "نوع وسائط الإطلاق", "splash_media_url" to "رابط وسائط الإطلاق", "splash_subtitle" to "النص تحت الشعار",
    "splash_duration_seconds" to "مدة الإطلاق (ثوانٍ)", "splash_background_color" to "لون خلفية الإطلاق",
    "maintenance_mode" to "وضع الصيانة", "max_ayahs_per_video" to "أقصى عدد آيات في الفيديو")

/** قيم get_app_settings: مفتاح لكل منطقي ونص لغيره؛ التعديلات نصوص تُرسل معًا إلى admin_update_app_settings. */
@Composable
fun SettingsW(s: JSONObject, ask: (String, String, suspend () -> String) -> Unit) {
    // Holds only edited keys, as strings; keyed by s, so each reload, which parses a new
    // JSONObject, starts with no edits.
    val edits = remember(s) { mutableStateMapOf<String, String>() }
    fun label(k: String) = SETTING_LABELS[k] ?: k
    // Rows follow alphabetical key order, not the order of SETTING_LABELS.
    for (k in s.keys().asSequence().sorted().toList()) {
        val v = s.opt(k)
        // Booleans get a switch whose state is the edit parsed with toBoolean (true only for
        // "true", any case) or the server value; all other values are edited as text.
        if (v is Boolean) Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(label(k), Modifier.weight(1f)); Switch(edits[k]?.toBoolean() ?: v, SettingsWBoolEdit(edits, k))
        } else OutlinedTextField(edits[k] ?: s.str(k), SettingsWTextEdit(edits, k), Modifier.fillMaxWidth(),
            label = { Text(label(k)) }, placeholder = SettingsWEmptyLabel(v, s, k), singleLine = true)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Button({
            // Edits are compared as text with str, so typing back the original value counts as no
            // change.
            val changed = edits.filter { (k, v) -> v != s.str(k) }
            // Only settings whose server value is a number are checked; for example, "12" passes
            // and "twelve" is rejected, and the first such key is reported.
            val bad = changed.keys.firstOrNull { s.opt(it) is Number && changed[it]!!.toDoubleOrNull() == null }
            when {
                // Both informational cases go through the confirmation dialog with a no-op action;
                // continuing still bumps reload, and the reloaded object clears the edits.
                changed.isEmpty() -> ask("لا تغييرات", "لم تعدّل أي إعداد.") { settingsNoChangesNoop() }
                bad != null -> ask("خطأ", "«${label(bad)}» يجب أن يكون رقمًا.") { settingsBadNumberNoop() }
                else -> ask("حفظ الإعدادات", changed.entries.joinToString("\n") { "${label(it.key)}: ${it.value}" }) { settingsWSave(JSONObject(changed)) }
            }
        }) { AdminSaveSettingsLabel() }
        // Discards all local edits; disabled while there are none.
        OutlinedButton({ edits.clear() }, enabled = edits.isNotEmpty()) { AdminUndoChangesLabel() }
    }
}
