/*
 * Builds the account screen as one scrolling column of cards. Profile and video quota load from
 * Api in an effect that runs again whenever the reload counter changes. A local flag swaps the
 * whole screen for the dhikr groups screen. The hourly reminder switch keeps its state in
 * Reminders and asks for notification permission first when the platform needs it.
 */
package co.dalreren.native_

import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

import org.json.JSONArray
import org.json.JSONObject

/**
 * Private colour shared as the background of every card here. A bare `Card` reads this value,
 * while `Card(...)` with arguments calls the Material3 composable.
 */
private val Card = Color(0xFF0F1F1B)
/**
 * Public accent colour, used here for the avatar letter and the cache line.
 */
val Gold = Color(0xFFD4AF37)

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
            val rows = Api.get("profiles?select=*&id=eq.${Api.uid}&limit=1") as JSONArray
            if (rows.length() > 0) profile = rows.getJSONObject(0)
        } catch (e: Exception) { }
        try { quota = Api.rpc("get_video_quota") as String } catch (e: Exception) { }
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
                OutlinedButton(onClick = { DiskCache.clearAll(); cacheMb = 0 }, Modifier.fillMaxWidth().height(44.dp)) { Text("مسح") }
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
