/*
 * Builds the account and plan screens and loads plan definitions for them. loadPlanInfos reads
 * active plans from Api into PlanInfo values, sorted by monthly limit. PlanCards shows those plans
 * side by side: it marks the one whose key matches Plan.curKey and compares each plan's features
 * against PLAN_FEATURES. AccountCard reads a quota JSON string and a profile object, and calls
 * loadPlanInfos once to turn the plan key into a display name. AccountEdit keeps its form state in
 * MutableState holders that it passes to separate click and change handlers, and WelcomeScreen is
 * a fixed intro with a start callback.
 */
package co.dalreren.native_

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Each pair is a feature key and its Arabic label. The list order sets the order of feature rows
 * on every card, and its size decides which plan gets the highlighted background.
 */
val PLAN_FEATURES:List<Pair<String,String>> = listOf(
    "premium_backgrounds" to "خلفيات مميزة",
    "premium_fonts"       to "خطوط مميزة",
    "premium_image_slides" to "شرائح صور مميزة"
)

suspend fun loadPlanInfos(): List<PlanInfo> {
    // The query asks only for active plans, ordered by monthly_video_limit ascending, so the cards
    // run from the smallest quota to the largest.
    val arr = Api.get("video_plans?select=plan_key,display_name,monthly_video_limit,video_retention_days,features&is_active=eq.true&order=monthly_video_limit.asc")
    val out = mutableListOf<PlanInfo>()
    for (i in 0 until arr.length()) {
        val p = arr.getJSONObject(i)
        // A missing features array gives an empty set because the loop count becomes 0, so the
        // non-null assertion is never reached. Repeated keys collapse into one entry in the set.
        val feats = p.optJSONArray("features"); val s = mutableSetOf<String>()
        for (fi in 0 until (feats?.length() ?: 0)) s.add(feats!!.getString(fi))
        // Missing fields fall back to the opt defaults, "" for text and 0 for numbers. A blank
        // display_name falls back to plan_key, so a card never shows an empty title when a key
        // exists.
        out.add(PlanInfo(p.optString("plan_key"), p.optString("display_name").ifBlank{p.optString("plan_key")}, p.optInt("monthly_video_limit"), p.optInt("video_retention_days"), s))
    }
    return out
}

@Composable
fun PlanCards(plans: List<PlanInfo>) {
    // The current key is read once per composition. A blank key marks no card as current, even a
    // plan whose own key is blank.
    val cur = Plan.curKey
    Row(
        Modifier.horizontalScroll(rememberScrollState()).padding(vertical=4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        for (p in plans) {
            val mine = p.key == cur && cur.isNotBlank()
            // Only the counts are compared, not which keys they are. With three entries in
            // PLAN_FEATURES, any plan listing exactly three features gets the gold gradient.
            val isTop = p.features.size == PLAN_FEATURES.size
            Card(
                modifier = Modifier.width(190.dp),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = card),
                border = if (mine) BorderStroke(2.dp, gold) else BorderStroke(1.dp, Color(0xFF1E3A30))
            ) {
                Column(
                    Modifier
                        .background(Brush.verticalGradient(if (isTop) listOf(Color(0x33D4AF37), Color.Transparent) else listOf(Color.Transparent, Color.Transparent)))
                        .padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // When there is no badge, the 18dp spacer takes its place so that plan names
                    // stay roughly level across the row.
                    if (mine) Text("باقتك الحالية", Modifier.background(gold, RoundedCornerShape(50)).padding(horizontal=10.dp, vertical=2.dp), color = Bg, fontSize = 11.sp, fontWeight = FontWeight.Bold)
                    else Spacer(Modifier.height(18.dp))
                    Spacer(Modifier.height(8.dp))
                    Text(p.name, color = gold, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                    Spacer(Modifier.height(6.dp))
                    // Locale.US keeps Western digits, and the left-to-right mark keeps the number
                    // from being reordered inside right-to-left text.
                    Text("\u200e${"%d".format(java.util.Locale.US, p.limit)}", fontSize = 32.sp, fontWeight = FontWeight.Bold)
                    Text("فيديو / شهر", color = dim, fontSize = 12.sp)
                    Spacer(Modifier.height(10.dp))
                    Divider(color = Color(0xFF1E3A30))
                    Spacer(Modifier.height(10.dp))
                    // Video retention is shown as included on every plan, with its day count.
                    PlanLine(true, "حفظ الفيديوهات ${"%d".format(java.util.Locale.US, p.days)} يوم" )
                    // Every known feature gets a row, with a check mark when the plan has it and a
                    // cross when it does not.
                    for ((k, label) in PLAN_FEATURES) PlanLine(k in p.features, label)
                }
            }
        }
    }
}

@Composable
private fun PlanLine(on: Boolean, t: String) {
    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Text(if (on) "✓" else "✗", color = if (on) Color(0xFF4CAF50) else Color(0xFF8A8A8A), fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(8.dp))
        Text(t, color = if (on) Color(0xFFECEBDC) else dim, fontSize = 13.sp)
    }
}

/**
 * Index 0 is January, so a parsed month m maps to index m − 1.
 */
private val AR_MONTHS = listOf("يناير","فبراير","مارس","أبريل","مايو","يونيو","يوليو","أغسطس","سبتمبر","أكتوبر","نوفمبر","ديسمبر")

/** حوّل 2026-06-17 إلى "17 يونيو 2026". */
fun arDate(s: String): String {
    return try {
        // take(10) drops any time part after the date, for example "2026-06-17T08:00:00Z" becomes
        // "2026-06-17". The year is kept as text, and the day loses leading zeros, so "07" becomes
        // 7.
        val p = s.take(10).split("-")
        val d = p[2].toInt(); val m = AR_MONTHS[p[1].toInt() - 1]
        "$d $m ${p[0]}"
    } catch (e: Exception) { s }
}

@Composable
fun AccountCard(prof: JSONObject?, quota: String) {
    // An unparseable quota string leaves q null, so every qs lookup below returns null and the
    // quota rows fall back or are hidden.
    val q = try { JSONObject(quota) } catch (e: Exception) { null }
    // Returns the first listed key that holds a non-blank scalar. JSON null, nested objects and
    // arrays are skipped, and numbers and booleans come back as text, for example 5 becomes "5".
    fun qs(vararg ss: String): String? { ss.forEach { k -> val v = q?.opt(k); if (v != null && v != JSONObject.NULL && v !is JSONObject && v !is JSONArray && v.toString().isNotBlank()) return v.toString() }; return null }
    // Blank values and the literal text "null" are both rejected, so a JSON null in the profile
    // counts as absent.
    fun pf(vararg ss: String): String? { ss.forEach { k -> val v = prof?.optString(k); if (!v.isNullOrBlank() && v != "null") return v }; return null }
    fun n(i: Int) = "%d".format(java.util.Locale.US, i)
    val name = pf("display_name","full_name","name"); val role = pf("role")
    // The quota's plan key takes priority over the profile's.
    val planKey = qs("plan","plan_key") ?: pf("plan","plan_key")
    var planInfos by remember { mutableStateOf<List<PlanInfo>>(emptyList()) }
    // Runs once while the card stays composed. A failed load is ignored, which leaves the list
    // empty and lets the fallback name below apply.
    LaunchedEffect(Unit) { try { planInfos = loadPlanInfos() } catch (e: Exception) { } }
    // The name is tried in order: the loaded PlanInfo name, then the quota's plan_name or
    // display_name, then the raw key, then a dash.
    val planName = planInfos.firstOrNull { it.key == planKey }?.name ?: (qs("plan_name","display_name") ?: planKey ?: "—")
    // Only the exact text "true" counts, which a JSON boolean true also becomes through qs.
    val unlimited = qs("unlimited") == "true"
    // Decimal or other non-integer text gives null here, which hides the progress section.
    val limit = qs("monthly_limit","monthly_video_limit","limit")?.toIntOrNull()
    val used = qs("monthly_used","used")?.toIntOrNull() ?: 0
    val reserved = qs("monthly_reserved")?.toIntOrNull() ?: 0
    val remaining = qs("remaining")?.toIntOrNull()
    val extra = qs("extra_remaining")?.toIntOrNull() ?: 0
    val resets = qs("resets_at")
    var showRaw by remember { mutableStateOf(false) }
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = card), border = BorderStroke(1.dp, Color(0xFF1E3A30))) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text(name ?: "حسابي", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    if (role == "admin") Text("مدير المنصة", color = dim, fontSize = 12.sp)
                }
                Text(planName, color = Bg, fontSize = 13.sp, fontWeight = FontWeight.Bold, modifier = Modifier.background(gold, RoundedCornerShape(50)).padding(horizontal=12.dp, vertical=4.dp))
            }
            Divider(color = Color(0xFF1E3A30))
            if (unlimited) Text("فيديوهات غير محدودة هذا الشهر", color = gold)
            else if (limit != null && limit > 0) {
                val usedAll = used + reserved
                // Reserved videos count as used. For used 7, reserved 2 and limit 10, progress is
                // 0.9, which turns the bar orange. Overbooking is clamped to a full bar.
                val prog = (usedAll.toFloat() / limit.toFloat()).coerceIn(0f, 1f)
                Row { Text("فيديوهات هذا الشهر", color = dim, fontSize = 13.sp); Spacer(Modifier.weight(1f)); Text("\u200e${n(usedAll)} / ${n(limit)}", fontWeight = FontWeight.Bold) }
                LinearProgressIndicator(progress = prog, modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)), color = if (prog >= 0.9f) Color(0xFFFF8A65) else gold, trackColor = Color(0xFF1E3A30))
                // The server's remaining value wins. Otherwise it is limit − (used + reserved),
                // floored at 0, so 9 of 10 shows 1.
                Row { Text("المتبقي", color = dim, fontSize = 13.sp); Spacer(Modifier.weight(1f)); Text(n(remaining ?: (limit - usedAll).coerceAtLeast(0)), color = gold, fontWeight = FontWeight.Bold) }
            } else remaining?.let { Row { Text("المتبقي", color = dim, fontSize = 13.sp); Spacer(Modifier.weight(1f)); Text(n(it), color = gold, fontWeight = FontWeight.Bold) } }
            if (extra > 0) Row { Text("رصيد إضافي", color = dim, fontSize = 13.sp); Spacer(Modifier.weight(1f)); Text(n(extra)) }
            // The reset date goes through arDate, so an unexpected format is shown as received.
            if (resets != null) Row { Text("يتجدد الرصيد في", color = dim, fontSize = 13.sp); Spacer(Modifier.weight(1f)); Text(arDate(resets)) }
            TextButton(onClick = { showRaw = !showRaw }, contentPadding = PaddingValues(0.dp)) { Text(if (showRaw) "إخفاء التفاصيل" else "تفاصيل أكثر") }
            if (showRaw) {
                // Lists the quota's top-level scalar entries in the JSONObject's iteration order
                // and skips null and nested values. Values get a left-to-right mark so that
                // numbers and keys read correctly.
                q?.let { val keys = it.keys(); while (keys.hasNext()) { val k = keys.next(); val v = it.opt(k); if (v == null || v == JSONObject.NULL || v is JSONObject || v is JSONArray) continue; Row { Text(k, color = dim, fontSize = 11.sp); Spacer(Modifier.weight(1f)); Text("\u200e$v", fontSize = 11.sp) } } }
            }
        }
    }
}

@Composable
fun AccountEdit(curName: String, saved: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Keyed on curName, so a new incoming name resets the field and discards unsaved edits.
    val nameS = remember(curName) { mutableStateOf(curName) }; val name by nameS
    // The password fields and the messages are not keyed, so they keep their values across
    // recompositions.
    val p1S = remember { mutableStateOf("") }; val p1 by p1S
    val p2S = remember { mutableStateOf("") }; val p2 by p2S
    val nMsgS = remember { mutableStateOf("") }; val nMsg by nMsgS
    val pMsgS = remember { mutableStateOf("") }; val pMsg by pMsgS
    val busyS = remember { mutableStateOf(false) }; val busy by busyS
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(18.dp), colors = CardDefaults.cardColors(containerColor = card), border = BorderStroke(1.dp, Color(0xFF1E3A30))) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text("تعديل بيانات الحساب", color = gold, fontWeight = FontWeight.Bold)
            // The change handler is given the state holder itself, and the field reads back
            // through the delegated name.
            OutlinedTextField(name, AccountEditNameChange(nameS), label = { Text("الاسم") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            // `busy` disables both buttons during either request. The name is checked here first
            // (2+ characters); `saved()` runs only on success.
            Button(onClick = AccountEditNameSave(scope, nameS, nMsgS, busyS, saved), modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !busy) { Text("حفظ") }
            // A message appears only once the save handler has written to nMsgS.
            if (nMsg.isNotEmpty()) Text(nMsg, color = dim, fontSize = 13.sp)
            Divider(color = Color(0xFF1E3A30))
            OutlinedTextField(p1, AccountEditPassword1Change(p1S), label = { Text("كلمة المرور الجديدة") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            OutlinedTextField(p2, AccountEditPassword2Change(p2S), label = { Text("تأكيد كلمة المرور") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, modifier = Modifier.fillMaxWidth())
            // Length (6+) and match are checked here before sending. The fields are cleared only
            // after a successful change.
            Button(onClick = AccountEditPasswordClick(scope, p1S, pMsgS, p2S, busyS), modifier = Modifier.fillMaxWidth().height(44.dp), enabled = !busy) { Text("تغيير كلمة المرور") }
            // The password message is separate from the name message, so each action reports under
            // its own button.
            if (pMsg.isNotEmpty()) Text(pMsg, color = dim, fontSize = 13.sp)
        }
    }
}

@Composable
fun WelcomeScreen(start: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Bg).padding(28.dp), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
        Text("🌙", fontSize = 56.sp)
        Spacer(Modifier.height(10.dp))
        Text("مرحبًا بك في آية ريلز", color = gold, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        Text("اصنع فيديوهات قرآنية قصيرة بسهولة", color = dim, fontSize = 15.sp)
        Spacer(Modifier.height(28.dp))
        // Each pair is an emoji and its line of text, drawn as one row in list order.
        listOf("📖" to "اختر السورة والآيات والقارئ", "🎨" to "خلفيات وخطوط وتأثيرات سينمائية", "🎬" to "صدّر فيديو جاهز للمشاركة على الموبايل", "☁️" to "سجّل حسابك لحفظ مشاريعك وفيديوهاتك").forEach { (e, t) ->
            Row(Modifier.fillMaxWidth().padding(vertical=6.dp), verticalAlignment = Alignment.CenterVertically) { Text(e, fontSize = 24.sp); Spacer(Modifier.width(12.dp)); Text(t, fontSize = 15.sp) }
        }
        Spacer(Modifier.height(32.dp))
        // Navigation is left entirely to the caller's start callback.
        Button(onClick = start, modifier = Modifier.fillMaxWidth().height(52.dp)) { Text("ابدأ") }
    }
}
