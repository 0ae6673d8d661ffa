/*
 * Shows a points rewards card and a background unlock button, both backed by server RPCs through
 * Api. RewardsCard loads its data in one effect keyed on the login token and a refresh counter.
 * That effect claims the daily reward, then reads the balance, streak and active reward items, and
 * only then makes the card visible. Spending points goes through a confirm dialog, and each
 * successful purchase bumps the counter to reload the card. UnlockOffer spends points on one
 * gallery background, and friendly turns server error text into the messages shown to the user.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Matches substrings of the exception message in the order written and returns the first hit, so a
 * message containing both "not enough points" and "login" gets the points text. A null message
 * becomes empty and falls through to the generic text.
 */
internal fun friendly(e: Exception): String {
    val m = e.message ?: ""
    return when {
        "not enough points" in m -> "نقاطك لا تكفي."
        "already unlocked" in m -> "مفتوحة بالفعل."
        "not available" in m -> "غير متاحة الآن (لديك باقة، أو استُخدمت مؤخرًا على هذا الحساب أو الجهاز)."
        "login" in m -> "سجّل الدخول أول\u064Bا."
        else -> "تعذر تنفيذ الطلب. حاول لاحقًا."
    }
}

/** جسم استدعاء RPC بمعامل واحد: {"<name>":"<value>"}. */
fun rpcParam(name: String, value: String): String = JSONObject().put(name, value).toString()

// قراءة وكتابة حالة المكافآت لأفعالها المنفصلة (التأكيد، الرسالة، عدّاد إعادة التحميل، أكواد الدعوة)
internal fun setConfirm(s: MutableState<JSONObject?>, v: JSONObject?) { s.value = v }
internal fun setMsg(s: MutableState<String?>, v: String?) { s.value = v }
internal fun getTick(s: MutableState<Int>): Int = s.value
internal fun setTick(s: MutableState<Int>, v: Int) { s.value = v }
internal fun getMyCode(s: MutableState<String?>): String? = s.value
internal fun setMyCode(s: MutableState<String?>, v: String?) { s.value = v }
internal fun getInCode(s: MutableState<String?>): String? = s.value
internal fun setInCode(s: MutableState<String?>, v: String?) { s.value = v }

/**
 * The card renders nothing until the effect has loaded both the summary and the items. Any failure
 * while loading keeps it hidden rather than showing an error.
 */
@Composable
fun RewardsCard() {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var show by remember { mutableStateOf(false) }
    var balance by remember { mutableStateOf(0) }
    var streak by remember { mutableStateOf(0) }
    var items by remember { mutableStateOf(listOf<JSONObject>()) }
    var msg by remember { mutableStateOf("") }
    var confirmBuy by remember { mutableStateOf<JSONObject?>(null) }
    var refresh by remember { mutableStateOf(0) }

    // Reruns whenever the token changes or refresh is incremented after a purchase. Setting show
    // to false first hides the card while it reloads.
    LaunchedEffect(Api.token, refresh) {
        show = false
        if (Api.token == null) return@LaunchedEffect
        try {
            // The daily reward is claimed only on the first run for a given composition. Reloads
            // after purchases have refresh above zero and skip it.
            if (refresh == 0) {
                try {
                    val c = JSONObject(Api.rpc("claim_daily_reward"))
                    if (c.optInt("points") > 0) msg = "+${c.optInt("points")} نقطة لتسجيل اليوم"
                    // This appends to msg, so if points is 0 but auto_plan is set, the message
                    // begins with the separator.
                    if (!c.isNull("auto_plan")) msg += " • حصلت على باقة ${c.optString("auto_plan")} مؤقتة"
                } catch (e: Exception) {
                    val m = e.message ?: ""
                    // Only login-related failures escape, reaching the outer catch and hiding the
                    // card. Any other claim error is ignored so the summary still loads.
                    if ("login" in m) throw e
                }
            }
            val s = JSONObject(Api.rpc("get_rewards_summary"))
            balance = s.optInt("balance"); streak = s.optInt("streak")
            // The server filters to active items sorted by ascending cost. That order is what
            // makes firstOrNull below pick the cheapest unlock.
            val arr = Api.get("reward_items?select=key,title,cost_points,kind,value&active=eq.true&order=cost_points.asc")
            items = (0 until arr.length()).map { arr.getJSONObject(it) }
            // Set only after both requests succeed, so the card never shows a stale or partial
            // list.
            show = true
            Plan.refresh()
        } catch (e: Exception) { show = false }
    }
    if (!show) return
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) {
        Column(Modifier.padding(14.dp)) {
            Text("🎁 المكافآت", color = gold, fontSize = 16.sp)
            Text("رصيدك: \u200E$balance نقطة  •  أيام متتالية: \u200E$streak", fontSize = 14.sp,
                 modifier = Modifier.padding(top = 6.dp))
            Text("تكسب نقاطًا من الدخول اليومي وتصدير الفيديو وحفظه، والسيرفر هو من يحسب النقاط ويحدد الحدود اليومية.",
                 color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
            // Asset unlock items get no button here because they are bought from the background
            // gallery. A button is disabled while the balance is below the cost, so a balance of
            // 40 disables a 50-point item. Tapping only stores the item, which opens the dialog
            // below.
            items.filter { it.optString("kind") != "asset_unlock" }.forEach { it ->
                OutlinedButton(
                    onClick = { confirmBuy = it },
                    enabled = balance >= it.optInt("cost_points"),
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp).height(44.dp),
                ) {
                    val tag = when (it.optString("kind")) {
                        "extend_plan" -> " • يمدّد خطتك الحالية"
                        "plan_trial" -> " • يرفع الباقة مؤقتًا"
                        "boost" -> " • يزيد اليوم"
                        else -> ""
                    }
                    Text("${it.optString("title")} (${it.optInt("cost_points")} نقطة)$tag")
                }
            }
            val unlockAny = items.firstOrNull { it.optString("kind") == "asset_unlock" }
            if (unlockAny != null) {
                // Only the first asset_unlock item's cost is quoted, which is the cheapest given
                // the server ordering.
                Text("لفتح خلفية واحدة للأبد (${unlockAny.optInt("cost_points")} نقطة): اضغط على الخلفية المقفولة في تبويب الخلفية.",
                     color = dim, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
            }
            // Referral: share an invite link, or redeem a friend's code.
            var refPending by remember { mutableStateOf<String?>(null) }
            var redeem by remember { mutableStateOf("") }
            Text("دعوة الأصدقاء: تحصل على النقاط بعد أن يصدّر صديقك أول فيديو له.", color = dim, fontSize = 11.sp,
                 modifier = Modifier.padding(top = 10.dp))
            OutlinedButton(
                onClick = {
                    scope.launch {
                        try {
                            // The code is requested only once while refPending is held, and later
                            // taps reuse the stored link.
                            if (refPending == null) {
                                val o = JSONObject(Api.rpc("ensure_referral_code"))
                                val code = o.optString("code")
                                refPending = "https://app.example/welcome?ref=$code"
                            }
                            msg = "رابط دعوتك جاهز:\n$refPending"
                        } catch (e: Exception) { msg = friendly(e) }
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(42.dp),
            ) { Text(if (refPending == null) "🤲 انسخ رابط دعوة الأصدقاء" else "🤲 نسخ الرابط مرة أخرى") }
            OutlinedTextField(redeem, { redeem = it }, label = { Text("رمز صديق دعاك؟") },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp), singleLine = true)
            Button(
                onClick = {
                    scope.launch {
                        try {
                            // The code is trimmed before sending, but the enable check below uses
                            // the untrimmed length. The field is cleared only on success, so a
                            // failed code stays editable.
                            Api.rpc("redeem_referral", JSONObject().put("code", redeem.trim()).toString())
                            msg = "تم تسجيل دعوتك، أهلاً بك!"
                            redeem = ""
                        } catch (e: Exception) { msg = friendly(e) }
                    }
                },
                enabled = redeem.length >= 4,
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp).height(42.dp),
            ) { Text("تطبيق رمز الدعوة") }
            if (msg.isNotEmpty()) Text(msg, color = gold, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
    // The dialog stays open as long as confirmBuy holds an item. The confirm handler clears it
    // before launching, so the dialog closes at once while the captured item o is still used.
    confirmBuy?.let { o ->
        AlertDialog(
            onDismissRequest = { confirmBuy = null },
            confirmButton = {
                TextButton(onClick = {
                    confirmBuy = null
                    scope.launch {
                        try {
                            // extend_plan sends the item's value as the number of days. Every
                            // other kind sends the item key to apply_reward_item, and only the
                            // fallback branch reads a note from the response.
                            when (o.optString("kind")) {
                                "extend_plan" -> {
                                    val r = JSONObject(Api.rpc("extend_current_plan", rpcParam("p_days", o.optInt("value").toString())))
                                    msg = "مددت خطتك (${r.optString("plan")}) +${r.optInt("extended_days")} يوم."
                                }
                                "plan_trial" -> {
                                    Api.rpc("apply_reward_item", rpcParam("p_key", o.optString("key")))
                                    msg = "رُفعت باقتك مؤقتًا حتى آخر اليوم."
                                }
                                else -> { val r = JSONObject(Api.rpc("apply_reward_item", rpcParam("p_key", o.optString("key"))))
                                          msg = "تم: ${r.optString("note")}" }
                            }
                            // Incrementing refresh restarts the loading effect, which skips the
                            // daily claim and refetches the balance and items.
                            refresh++; Plan.refresh()
                        } catch (e: Exception) { msg = friendly(e) }
                    }
                }) { Text("تأكيد") }
            },
            dismissButton = { TextButton(onClick = { confirmBuy = null }) { Text("إلغاء") } },
            title = { Text("تأكيد الشراء") },
            text = { Text("سيتم خصم ${o.optInt("cost_points")} نقطة مقابل: ${o.optString("title")}") },
        )
    }
}

/** Button in the background gallery that spends the user's points server-side
 *  to unlock the background behind [url]. */
@Composable
fun UnlockOffer(url: String?, done: (String) -> Unit) {
    // Nothing is drawn unless a url is given, rewards are on, and Plan.assetId has a non-blank id
    // for that url.
    if (url == null || !Plan.rewardsOn) return
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    val assetId = Plan.assetId[url]
    if (assetId.isNullOrBlank()) return
    Button(onClick = {
        scope.launch {
            try {
                // The asset id is placed directly into the JSON text. done runs only when the
                // server reports the background unlocked or already unlocked, and errors are
                // swallowed without any message.
                val r = JSONObject(Api.rpc("unlock_background", """{"p_asset":"${assetId}"}"""))
                if (r.optBoolean("unlocked") || r.optBoolean("already")) { Plan.refresh(); done("تم فتح الخلفية") }
            } catch (_: Exception) { }
        }
    }, modifier = Modifier.fillMaxWidth().height(44.dp)) {
        Text("افتح هذه الخلفية بنقاطك")
    }
}
