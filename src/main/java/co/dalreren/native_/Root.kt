/*
 * Composes the app's root screen and decides what it shows on each pass. First a configured splash
 * screen, then a pulsing loading title, then a one-time welcome screen for users who are not
 * logged in, and finally the main scaffold with a bottom bar. Login restore, notification sync and
 * the admin-role lookup run in launched effects and feed Compose state. A crash-notice dialog is
 * layered on top whenever a saved crash text exists. Each earlier gate returns before later
 * composables run.
 */
package co.dalreren.native_

import android.content.Context
import androidx.compose.animation.Crossfade
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.MutableState
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import java.util.Locale
import org.json.JSONObject

/**
 * A plain global copy of the admin flag, written only after a successful role lookup; Compose does
 * not observe it, so changing it never triggers recomposition.
 */
var APP_IS_ADMIN = false
val Bg = Color(0xFF071210)
val Card = Color(0xFF0F1F1B)

val Gold = Color(0xFFD4AF37)

// ألوان السمة بالأسماء الصغيرة التي تستعملها الملفات
@get:JvmName("goldTheme") val gold = Gold
val dim = Dim
@get:JvmName("cardTheme") val card = Card
@get:JvmName("bgTheme") val bg = Bg
val red = Color(0xFFFF8A80)

// معرّف مجلد التلاوة ← اسم القارئ المعروض
val reciters = listOf(
    "Alafasy_128kbps" to "مشاري العفاسي",
    "Abdul_Basit_Murattal_192kbps" to "عبد الباسط (مرتل)",
    "Husary_128kbps" to "الحصري",
    "Minshawy_Murattal_128kbps" to "المنشاوي (مرتل)",
    "Abdurrahmaan_As-Sudais_192kbps" to "السديس",
    "Saood_ash-Shuraym_128kbps" to "الشريم",
)

// ============ Root ============

@Composable
fun Root() {
    val ctx = LocalContext.current
    val loggedIn = remember { mutableStateOf(false) }
    // Starts true and is set false once the restore attempt ends, whether or not it succeeded, so
    // the loading screen waits for that attempt.
    val checked = remember { mutableStateOf(true) }
    val initIdx = remember { mutableStateOf(0) }
    FeedbackPrompt.init(ctx); FeedbackPromptDialog()
    FollowPrompt.init(ctx); FollowPopupDialog()
    val amAdmin = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        if (Api.restore(ctx)) loggedIn.value = true
        checked.value = false
    }
    // مزامنة الإشعارات وجلب دور المستخدم عند كل تغيّر في حالة الدخول
    LaunchedEffect(loggedIn.value) {
        // Reset first so that logging out, or a failed lookup, leaves admin off rather than
        // keeping a stale true.
        amAdmin.value = false
        if (loggedIn.value) { try { Fcm.sync(ctx) } catch (e: Exception) {} }
        if (loggedIn.value && Api.uid != null) {
            try {
                val r = Api.get("profiles?select=role&id=eq." + Api.uid)
                // An empty array gives a null object and so false; a failed request throws and is
                // swallowed by the catch.
                amAdmin.value = r.optJSONObject(0)?.optString("role") == "admin"
                APP_IS_ADMIN = amAdmin.value
            } catch (e: Exception) {}
        }
    }
    // نافذة توثيق انقطاع التطبيق — تظهر مرة واحدة لكل انقطاع
    val crashPref = ctx.getSharedPreferences("crash", 0)
    // Read once per composition lifetime; both the button and outside dismissal clear the
    // preference and this state, so the dialog shows once per saved crash.
    val pending = remember { mutableStateOf(crashPref.getString("last", null)) }
    if (pending.value != null) {
        AlertDialog(
            onDismissRequest = { crashPref.edit().clear().apply(); pending.value = null },
            confirmButton = { TextButton(onClick = {
                crashPref.edit().clear().apply(); pending.value = null
            }) { Text("موافق") } },
            title = { Text("حدث خطأ") },
            text = { Text("\u200E" + pending.value!!.take(900), fontSize = 10.sp) }
        )
    }
    // شاشة الترحيب تظهر مرة واحدة لغير المسجّل
    val prefs = ctx.getSharedPreferences("app", 0)
    // شاشة الإطلاق — تنتظر مدتها المحددة وسحب أحدث إعداد لها
    val spCfg = remember { mutableStateOf(cachedSplash(ctx)) }
    // Set only after the splash delay finishes, which ends the splash branch below.
    val spDone = remember { mutableStateOf(false) }
    // جاهز مسبقاً إن وُجد إعداد محفوظ، وإلا بعد انتهاء محاولة السحب
    val spReady = remember { mutableStateOf(spCfg.value != null) }
    LaunchedEffect(Unit) {
        val t0 = System.currentTimeMillis()
        val fresh = refreshSplash(ctx)
        if (fresh != null) spCfg.value = fresh
        spReady.value = true // انتهت محاولة السحب — الإطلاق يبدأ بأحدث إعداد متاح (أو السابق إن فشل السحب)
        // Counts the refresh time against the splash duration: 3 seconds with a 1200 ms refresh
        // waits 1800 ms, while a 4000 ms refresh gives a negative wait and no delay.
        val wait = ((spCfg.value?.seconds ?: 0f) * 1000).toLong() - (System.currentTimeMillis() - t0)
        if (wait > 0) delay(wait)
        spDone.value = true
    }
    // شاشة الإطلاق ما دام إعدادها صالحاً ولم تنتهِ مدتها
    if (spCfg.value?.usable == true && !spDone.value) { SplashScreen(spCfg.value!!); return }
    // Because the splash check comes first, a usable cached splash can show while the login check
    // is still pending.
    if (checked.value || !spReady.value) { // انتظار التحقق من الدخول وسحب إعداد الإطلاق
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                val pulse = rememberInfiniteTransition("p").animateFloat(0.94f, 1.06f, infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse), label = "s")
                Text("آية ريلز", fontSize = 34.sp, color = Gold, modifier = Modifier.graphicsLayer { scaleX = pulse.value; scaleY = pulse.value })
                Spacer(Modifier.height(12.dp)); CircularProgressIndicator(color = Gold)
            }
        }
        return
    }
    // The flag is persisted as well as held in state, so the welcome screen is skipped on later
    // launches even before login.
    val welcomed = remember { mutableStateOf(prefs.getBoolean("welcomed", false)) }
    if (!welcomed.value && !loggedIn.value) {
        WelcomeScreen(start = { prefs.edit().putBoolean("welcomed", true).apply(); welcomed.value = true })
        return
    }
    Scaffold(containerColor = Bg, bottomBar = {
        NavigationBar(containerColor = Card) {
            navContent(amAdmin, initIdx)
        }
    }) { pad ->
        Box(Modifier.padding(pad)) {
            // The shared index is changed by navContent and read here, so a tab change crossfades
            // to the new screen over 220 ms.
            Crossfade(targetState = initIdx.value, animationSpec = tween(220), label = "screen") { idx ->
                screenContent(initIdx, loggedIn, amAdmin, idx)
            }
        }
    }
}

// ============ التبويبات ============
// فهرس كل تبويب ثابت (Home يتنقل بـ go(فهرس)، و4 هو الاستوديو)؛ الإدارة للمدير فقط
private val TABS = listOf(0 to "الرئيسية", 1 to "المصحف", 2 to "الاستماع", 3 to "حسابي", 4 to "الاستوديو", 5 to "الإدارة")

@Composable
fun RowScope.navContent(amAdmin: MutableState<Boolean>, initIdx: MutableState<Int>) {
    for ((i, label) in TABS) if (i != 5 || amAdmin.value) NavigationBarItem(
        selected = initIdx.value == i, onClick = { initIdx.value = i },
        icon = {}, label = { Text(label, fontSize = 12.sp) },
    )
}

@Composable
fun screenContent(initIdx: MutableState<Int>, loggedIn: MutableState<Boolean>, amAdmin: MutableState<Boolean>, idx: Int = initIdx.value) {
    when (idx) {
        0 -> Home({ initIdx.value = 4 }) { initIdx.value = it }
        1 -> Quran()
        2 -> Player()
        // الخروج ينهي الجلسة (ويُنسى أيضًا في التشغيل التالي) فتعود شاشة الدخول
        3 -> if (!loggedIn.value) Login { loggedIn.value = true }
            else { val ctx = LocalContext.current; Account(amAdmin.value) { Api.logout(ctx); loggedIn.value = false } }
        4 -> Studio()
        5 -> if (amAdmin.value) AdminScreen()
        else -> if (!loggedIn.value) Login { loggedIn.value = true }
    }
}

// ============ حسابي ============
/*
 * Builds the account screen as one scrolling column of cards. Profile and video quota load from
 * Api in an effect that runs again whenever the reload counter changes. A local flag swaps the
 * whole screen for the dhikr groups screen. The hourly reminder switch keeps its state in
 * Reminders and asks for notification permission first when the platform needs it.
 */
@Composable
fun Account(isAdmin: Boolean = false, out: () -> Unit) {
    val ctx = LocalContext.current
    var profile by remember { mutableStateOf<JSONObject?>(null) }
    var quota by remember { mutableStateOf("") }
    var showDhikr by remember { mutableStateOf(false) }
    // Read from Reminders only when first remembered. After that it changes only through the
    // switch or the permission callback.
    var reminder by remember { mutableStateOf(Reminders.isOn(ctx)) }
    // AccountEdit's callback increments this counter, which restarts the effect below and fetches
    // the profile again.
    var reload by remember { mutableStateOf(0) }
    // The two loads sit in separate try blocks, so a failed profile fetch still lets the quota
    // load. A failure leaves the previous value in place, and a result with no rows leaves the
    // profile as it was, null at first.
    LaunchedEffect(reload) {
        try {
            val rows = Api.get("profiles?select=*&id=eq.${Api.uid}&limit=1")
            if (rows.length() > 0) profile = rows.getJSONObject(0)
        } catch (e: Exception) { }
        try { quota = Api.rpc("get_video_quota") } catch (e: Exception) { }
    }
    // The reminder turns on only when permission is granted or the API level is below 33. A denial
    // on 33 or later leaves the switch off.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { g ->
        if (g || Build.VERSION.SDK_INT < 33) { Reminders.set(ctx, true); reminder = true }
    }
    val fieldLabels = listOf("full_name" to "الاسم", "display_name" to "الاسم", "name" to "الاسم",
        "plan" to "الباقة", "plan_key" to "الباقة", "role" to "الدور")

    // Returns early so only the dhikr screen shows. The state remembered above is still kept, so
    // closing it restores this screen unchanged.
    if (showDhikr) { DhikrGroupsScreen { showDhikr = false }; return }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Box(Modifier.size(84.dp).clip(CircleShape).background(Color(0xFF1B3A32)),
            contentAlignment = Alignment.Center) { Text((Api.email ?: "?").take(1).uppercase(), color = Gold, fontSize = 36.sp) }
        Spacer(Modifier.height(10.dp))
        Text(Api.email ?: "", fontSize = 16.sp)
        Spacer(Modifier.height(16.dp))
        AccountCard(profile, quota)
        Spacer(Modifier.height(12.dp))
        PushCard()
        Spacer(Modifier.height(12.dp))
        // ── إدارة حسابك ──
        AccountEdit(profile?.optString("display_name")?.takeIf{ it != "null" } ?: "") { reload++ }
        Spacer(Modifier.height(12.dp))
        Card(Modifier.fillMaxWidth().clickable { showDhikr = true }, colors = CardDefaults.cardColors(containerColor = Card)) { Text("مجموعات الذكر", Modifier.padding(14.dp)) }
        Spacer(Modifier.height(12.dp))
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Card)) {
            Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) { Text("تذكير ذكر كل ساعة"); Text("إشعار على هاتفك كل ساعة", color = Dim, fontSize = 12.sp) }
                Switch(reminder, onCheckedChange = { ch ->
                    if (ch) {
                        // The runtime permission check applies only on API 33 and later. Earlier
                        // versions, or an existing grant, enable the reminder at once.
                        val need = Build.VERSION.SDK_INT >= 33 && androidx.core.content.ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
                        if (need) notifLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS) else { Reminders.set(ctx, true); reminder = true }
                    } else { Reminders.set(ctx, false); reminder = false }
                })
            }
        }
        Spacer(Modifier.height(12.dp))
        NotifCard(); Spacer(Modifier.height(12.dp))
        TelegramCard(); Spacer(Modifier.height(12.dp))
        SocialRow(); Spacer(Modifier.height(12.dp))
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Card)) {
            Column(Modifier.padding(8.dp)) {
                // Each label is paired with a slug that is appended to the site path and opened
                // with an ACTION_VIEW intent.
                listOf("عن آية ريلز" to "about", "تواصل معنا" to "contact", "سياسة الخصوصية" to "privacy", "الشروط والأحكام" to "terms").forEach { (lbl, slug) ->
                    TextButton(onClick = { ctx.startActivity(android.content.Intent(android.content.Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/$slug"))) }, Modifier.fillMaxWidth()) { Text(lbl) }
                }
            }
        }
        Spacer(Modifier.height(20.dp))
        // Computed once when remembered, using integer division. For example, 5,500,000 bytes /
        // 1,048,576 gives 5 MB.
        var cacheMb by remember { mutableStateOf(DiskCache.size() / (1024 * 1024)) }
        Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Card)) {
            Column(Modifier.padding(12.dp)) {
                // Locale.US keeps the digits ASCII whatever the device locale is.
                Text("الكاش (خلفيات وتلاوات محفوظة على الجهاز): ${String.format(Locale.US,"%d",cacheMb)} MB من ${DiskCache.limitBytes/(1024*1024)} MB", color = Gold, fontSize = 13.sp)
                Spacer(Modifier.height(8.dp))
                // The count is set to 0 straight away instead of being read back from DiskCache.
                OutlinedButton(onClick = { DiskCache.clear(); cacheMb = 0 }, Modifier.fillMaxWidth().height(44.dp)) { Text("مسح") }
            }
        }
        Spacer(Modifier.height(10.dp))
        OutlinedButton(onClick = out, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("تسجيل الخروج") }
        Spacer(Modifier.height(10.dp))
        RewardsCard(); Spacer(Modifier.height(10.dp))
        FeedbackCard(); Spacer(Modifier.height(10.dp))
        // Gets the admin flag and runs the same sign-out callback after deletion.
        DeleteAccountCard(isAdmin) { out() }
        Spacer(Modifier.height(10.dp))
        Text("آية ريلز • النسخة 0.74", color = Dim, fontSize = 11.sp)
    }
}

// ============ رسائل أخطاء الدخول ============
/*
 * Turns an authentication error's text into a fixed message by lowercased substring matching, with
 * no shared state or call order.
 */
// Maps raw authentication error text to a user-facing Arabic message; unknown errors pass through.
fun arAuthErr(m: String?): String {
    // A null input becomes empty and case is folded, so "Invalid Login" matches, and a null input
    // reaches the generic fallback.
    val s = (m ?: "").lowercase()
    // Branches are tried top to bottom and the first match wins, so text with both "weak" and
    // "rate limit" gets the weak-password message.
    return when {
        s.contains("already registered") || s.contains("already been registered") || s.contains("user_already_exists") ->
            "هذا البريد مسجّل بالفعل. سجّل الدخول أو استعد كلمة المرور."
        s.contains("invalid login") || s.contains("invalid_credentials") ->
            "البريد أو كلمة المرور غير صحيحة."
        s.contains("not confirmed") ->
            "لم يتم تأكيد البريد بعد. افتح رسالة التأكيد في بريدك ثم سجّل الدخول."
        s.contains("at least") || s.contains("weak") ->
            "كلمة المرور ضعيفة. استخدم 6 أحرف على الأقل."
        s.contains("valid email") || s.contains("invalid email") || (s.contains("email address") && s.contains("invalid")) ->
            "اكتب بريدًا إلكترونيًا صحيحًا."
        // Any text containing "seconds" counts as rate limiting here.
        s.contains("rate limit") || s.contains("too many") || s.contains("seconds") ->
            "محاولات كثيرة. انتظر قليلًا ثم حاول مرة أخرى."
        s.contains("signups not allowed") || s.contains("signup is disabled") || s.contains("signups are disabled") ->
            "التسجيل مغلق مؤقتًا من إدارة الموقع."
        s.contains("anonymous") ->
            "اكتب البريد وكلمة المرور أولًا."
        s.contains("unable to resolve") || s.contains("timeout") || s.contains("failed to connect") ->
            "تعذر الاتصال بالإنترنت. تحقق من الشبكة وحاول مرة أخرى."
        else -> m ?: "حدث خطأ. حاول مرة أخرى."
    }
}
