package co.dalreren.native_

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

// Values: font index, ARGB text colour, font scale, line spacing, frame, shadow, then extras.
private val TEMPLATES = listOf(
    Triple("🕌 مسجد",          "الجامع الأزهر",   listOf(0,0xFFD4AF37L,1.00f,1.6f,true,true,"AUTHUBIC.webp","مسجد عريق","— متن التطبيق")),
    Triple("🕋 الحرمين الشريفين","المسجد الحرام",   listOf(2,0xFFFFD700L,1.17f,1.6f,true,true,"AUTHUBIC.webp","مكة المكرمة","— إمام الحرمين")),
    Triple("🕋 الحرمين الشريفين","المسجد النبوي",   listOf(2,0xFFFFD700L,1.17f,1.6f,true,true,"AUTHUBIC.webp","المدينة المنورة","— إمام الحرمين")),
    Triple("💎 أنيق",           "Quran Reels",     listOf(8,0xFF000000L,1.17f,1.6f,true,true,"AUTHUBIC.webp","Quran Reels","— by reels.example")),
    Triple("🌙 ذهبي",           "نور القرآن",      listOf(0,0xFFD4AF37L,1.33f,1.7f,true,true,"AUTHUBIC.webp","نور القرآن","— منصة قرآنية")),
    Triple("🌸 ناعم",           "تأمّل",           listOf(1,0xFFEEDDFFL,1.00f,1.6f,true,true,"AUTHUBIC.webp","يوم روحاني","— {reciter}")),
    Triple("🔥 جريء",           "تدبّر الذكر",     listOf(0,0xFFFF6B6BL,1.33f,1.6f,true,true,"AUTHUBIC.webp","تأمّل","— {reciter}")),
    Triple("🌍 عالمي",          "Surah Recitation",listOf(9,0xFFFFD700L,1.17f,1.6f,true,true,"AUTHUBIC.webp","Modern","— متن التطبيق")),
    Triple("🌿 طبيعي",          "فيض الهداية",     listOf(12,0xFF7CB342L,1.17f,1.6f,true,true,"AUTHUBIC.webp","فيض الهداية","— متن التطبيق")),
    Triple("🕊️ هادئ",           "سكينة قرآنية",    listOf(10,0xFFF5F5DCL,1.17f,1.6f,true,true,"AUTHUBIC.webp","سكينة قرآنية","— متن التطبيق")),
    Triple("👑 ملكي",           "إرث إسلامي",      listOf(13,0xFFFFD700L,1.33f,1.7f,true,true,"AUTHUBIC.webp","إرث إسلامي","— متن التطبيق")),
)

@Composable
fun TemplateTab(st: StudioState) {
    var templates by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var msg by remember { mutableStateOf("") }
    // Keyed on Api.token, so the list is fetched again whenever the token changes. On failure the
    // previous list stays and only the message is set.
    LaunchedEffect(Api.token) {
        try {
            // A non-array response fails the cast and falls into the catch. The list holds at most
            // 300 rows, newest first.
            val arr = Api.get("templates?select=name,settings,is_public&order=created_at.desc&limit=300") as JSONArray
            templates = (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (_: Exception) { msg = "تعذر تحميل قوالب الموقع" }
    }
    // This heading is hidden when loading failed or returned no rows.
    if (templates.isNotEmpty()) {
        Lbl("قوالب الموقع (تُطبَّق كاملة: الخط واللون والإطار والمؤثرات…)")
        templates.forEach { t ->
            Card(
                Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
                    // Rows without a settings object do nothing when tapped, and the message is
                    // left unchanged.
                    t.optJSONObject("settings")?.let { st.loadSite(it); msg = "تم تطبيق القالب: ${t.optString("name")}" }
                },
                colors = CardDefaults.cardColors(containerColor = card)
            ) { Text("${if (t.optBoolean("is_public")) "🌐 " else "👤 "}${t.optString("name")}", Modifier.padding(16.dp), fontSize = 16.sp) }
        }
    }
    if (msg.isNotEmpty()) Text(msg, color = gold, fontSize = 12.sp)
    LooksSection(st)
    Lbl("اختر قالبًا جاهزًا، ثم عدّل عليه كما تريد")
    TEMPLATES.forEach { (name, _, cfg) ->
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp).clickable {
            // Entries are read by position, so the order in TEMPLATES must match; a wrong type
            // throws ClassCastException. Colours are stored as Long because 0xFF… exceeds
            // Int.MAX_VALUE; toInt() keeps the low 32 bits, so 0xFFD4AF37L becomes the ARGB Int
            // that Color(Int) expects. Entries past index 5 are not applied here.
            st.fontIdx = cfg[0] as Int; st.textColor = Color((cfg[1] as Long).toInt())
            st.fontScale = cfg[2] as Float; st.lineSpacing = cfg[3] as Float
            st.frame = cfg[4] as Boolean; st.shadow = cfg[5] as Boolean
        }, colors = CardDefaults.cardColors(containerColor = card)) {
            Text(name, Modifier.padding(16.dp), fontSize = 16.sp)
        }
    }
}
