package co.dalreren.native_

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject
import java.util.Locale

private val Line = Color(0xFF1E3A30)

@Composable
fun FontTab(st: StudioState) {
    var fontList by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var message by remember { mutableStateOf("") }
    var offer by remember { mutableStateOf<String?>(null) }
    // الخطوط العامّة + خطوط المستخدم.
    val fontsTok = Api.token
    // Keyed on the token so the list reloads when sign-in changes; without a uid only public fonts
    // are requested.
    LaunchedEffect(fontsTok) {
        // Any failure leaves the list empty, so only the built-in fonts are offered.
        try {
            val uidE = Api.uid
            val scope = if (uidE != null) "&or=(is_public.eq.true,user_id.eq.$uidE)" else "&is_public=eq.true"
            val arr = Api.get("assets?select=id,path,title,required_feature&kind=eq.font$scope&order=created_at.desc&limit=60") as JSONArray
            val all = (0 until arr.length()).map { arr.getJSONObject(it) }
            // The path is the key for Plan's maps and for st.siteFont, so entries without one are
            // dropped.
            fontList = all.filter { it.optString("path").isNotBlank() }
            for (f in fontList) {
                val p = f.getString("path")
                Plan.assetId[p] = f.optString("id")
                // optString gives the text "null" for a JSON null, so that value is skipped like a
                // blank one.
                f.optString("required_feature").takeIf { it.isNotBlank() && it != "null" }?.let { Plan.req[p] = it }
            }
            // Runs after the maps are filled so Plan.locked sees each font's required feature.
            Plan.refresh()
        } catch (e: Exception) {}
    }
    Lbl("الخط")
    if (message.isNotEmpty()) Text(message, color = Color(0xFFFF8A80), fontSize = 12.sp)
    UnlockOffer(offer) { offer = null; message = it }

    // خطوط الموقع تأتي فوق القائمة المدمجة.
    if (fontList.isNotEmpty()) {
        Lbl("خطوط الموقع (تُحمَّل عند الاختيار)")
        for (f in fontList) {
            val p = f.getString("path")
            val ttl = f.optString("title").ifBlank { "خط الموقع" }
            val locked = Plan.locked(p)
            Card(
                Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable {
                    // Locked fonts are not selected; the shared lock message has its background
                    // wording swapped for font, and the offer is opened for this path.
                    if (locked) { message = Plan.lockMsg(p).replace("الخلفية", "الخط"); offer = p }
                    else { st.siteFont = p; st.siteFontTitle = ttl; message = "" }
                },
                colors = CardDefaults.cardColors(containerColor = card),
                border = if (st.siteFont == p) BorderStroke(1.dp, gold) else null,
            ) { Row(Modifier.padding(12.dp)) {
                Text((if (locked) "🔒 " else "") + ttl, fontSize = 13.sp)
                Spacer(Modifier.weight(1f))
                // "…" shows while st.siteFontTf is still null, "✓" once it is set.
                if (st.siteFont == p) Text(if (st.siteFontTf == null) "…" else "✓", color = gold)
            } }
        }
        Lbl("الخطوط المدمجة في التطبيق")
    }
    FONT_NAMES.forEachIndexed { i, name ->
        Card(
            // اختيار من المدمجة يُلغي خط الموقع.
            Modifier.fillMaxWidth().padding(vertical = 3.dp).clickable { st.fontIdx = i; st.siteFont = null; st.siteFontTitle = null },
            colors = CardDefaults.cardColors(containerColor = card),
            border = if (st.fontIdx == i && st.siteFont == null) BorderStroke(1.dp, gold) else null,
        ) { Row(Modifier.padding(12.dp)) {
            Text(name, color = dim, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            // FONT_RES is indexed in step with FONT_NAMES, so both need the same length.
            val fam = FontFamily(Font(FONT_RES[i]))
            Text("بِسْمِ ٱللَّهِ", fontSize = 20.sp, fontFamily = fam)
        } }
    }
    // Locale.US keeps a '.' decimal point, e.g. 1.25x, whatever the device locale.
    Lbl("حجم الخط (${"%.2f".format(Locale.US, st.fontScale)}x)")
    Slider(value = st.fontScale, onValueChange = { st.fontScale = it }, valueRange = 0.5f..1.6f)
    Lbl("تباعد الأسطر (${"%.2f".format(Locale.US, st.lineSpacing)}x)")
    Slider(value = st.lineSpacing, onValueChange = { st.lineSpacing = it }, valueRange = 0.7f..1.6f)
    Lbl("لون النص")
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The ring only shows when st.textColor equals one of these exact values.
        listOf(0xFFECEBDC, 0xFFFFFFFF, 0xFFF4ECD0, 0xFFD4A93C, 0xFF9FE3B8, 0xFF8EC9FF).forEach { c ->
            Box(Modifier.size(36.dp).clip(CircleShape).background(Color(c))
                .border(if (st.textColor == Color(c)) 3.dp else 1.dp, if (st.textColor == Color(c)) gold else Line, CircleShape)
                .clickable { st.textColor = Color(c) })
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("خط عريض"); Spacer(Modifier.weight(1f)); Switch(st.bold, { st.bold = it })
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("ظل للنص"); Spacer(Modifier.weight(1f)); Switch(st.shadow, { st.shadow = it })
    }
}
