/*
 * The small cards and titles of the home screen (Home in MainActivity.kt) that no other file holds.
 */
package co.dalreren.native_

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * With no display name, the header shows a general welcome instead of a greeting by name.
 */
@Composable
fun HomeHeader(displayName: String?) {
    Column {
        Text(if (displayName != null) "أهلًا، $displayName" else "أهلًا بك", color = gold, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("اصنع فيديوهات قرآنية قصيرة بسهولة", color = dim, fontSize = 14.sp)
    }
}

// زر "اصنع فيديو" يفتح الاستوديو
@Composable
fun HomeStudioButton(openStudio: () -> Unit) =
    Button(openStudio, Modifier.fillMaxWidth().height(52.dp), content = MainActivityLabels.makeVideoLabel)

// لغير المسجّل فقط
@Composable
fun SpreadBanner() = HomeCard {
    // A banner that asks the user to register so that projects and videos are kept.
    Text("أنشئ فيديوهات قرآنية وشارك الخير", color = gold, fontWeight = FontWeight.Bold)
    Text("سجّل حسابك لحفظ مشاريعك وفيديوهاتك", color = dim, fontSize = 13.sp)
}

// أزرار التنقل: 4 تفتح الاستوديو، والباقي ينتقل إلى تبويبه
@Composable
fun HomeNavCard(openStudio: () -> Unit, go: (Int) -> Unit) = HomeCard {
    // Each pair is a tab index and its label. chunked(2) splits the four pairs into two rows of
    // two buttons each.
    listOf(4 to "🎬 الاستوديو", 1 to "📖 المصحف", 2 to "🎧 الاستماع", 3 to "👤 حسابي").chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth()) {
            // weight(1f) gives both buttons in a row equal width, and TabClickAction gets the
            // index together with both callbacks.
            for ((tb, label) in row) TextButton(TabClickAction(tb, openStudio, go), Modifier.weight(1f)) { Text(label) }
        }
    }
}

@Composable
fun HomeCommands() = HomeCard {
    // A fixed card listing the three steps of making a video.
    Text("كيف تصنع فيديو", color = gold, fontWeight = FontWeight.Bold)
    listOf("📖 اختر السورة والآيات والقارئ", "🎨 خلفيات وخطوط وتأثيرات سينمائية", "🎬 صدّر فيديو جاهز للمشاركة على الموبايل")
        .forEach { Text(it, fontSize = 14.sp) }
}

/**
 * The shared style for section headings: gold, 16sp and bold. HomeMoreTitle and HomeMyPlanTitle
 * use it.
 */
@Composable
fun HomeSectionTitle(text: String) = Text(text, color = gold, fontSize = 16.sp, fontWeight = FontWeight.Bold)

// مشروع حديث: يضع إعداداته ليقرأها الاستوديو عند فتحه، ثم يفتحه
@Composable
fun RecentRow(title: String, settings: JSONObject?, openStudio: () -> Unit) {
    // pendingSettings is set before openStudio runs, so the settings are in place when the studio
    // opens. A null settings object overwrites any earlier pending value.
    Card(Modifier.fillMaxWidth().clickable { pendingSettings = settings; openStudio() }, colors = CardDefaults.cardColors(containerColor = card)) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The emoji and a 10dp spacer come first, and the title takes the remaining width,
            // which pushes the "open" hint to the far end.
            Text("🎬"); Spacer(Modifier.width(10.dp))
            Text(title, Modifier.weight(1f))
            Text("افتح", color = gold, fontSize = 13.sp)
        }
    }
}

@Composable
fun HomeMoreTitle() = HomeSectionTitle("المزيد")

// روابط الموقع
@Composable
fun HomeContactIcons() {
    // The context is read during composition, because the click lambdas run outside it and cannot
    // read LocalContext.
    val ctx = LocalContext.current
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        // Each triple is an icon, a label and a slug. The slug is appended to the site's base
        // address to form the page that opens.
        listOf(Triple("ℹ️", "عن آية ريلز", "about"), Triple("✉️", "تواصل معنا", "contact"), Triple("🔒", "سياسة الخصوصية", "privacy"), Triple("📄", "الشروط والأحكام", "terms"))
            .forEach { (icon, label, slug) ->
                Column(Modifier.clickable { openLink(ctx, "https://app.example/$slug") }.padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(icon, fontSize = 22.sp); Text(label, color = dim, fontSize = 11.sp)
                }
            }
    }
}

// بديل الإعلانات حين لا يوجد إعلان نشط
@Composable
fun CloudCard() = HomeCard {
    // Shown in place of the announcements when none are active.
    Text("☁️ لا توجد إعلانات حاليًا", fontWeight = FontWeight.Bold)
    Text("ستظهر هنا أخبار آية ريلز وتحديثاتها", color = dim, fontSize = 13.sp)
}

// (العنوان، النص)
@Composable
fun AnnouncementRow(pair: Pair<String, String>) = HomeCard {
    // A blank title is skipped, so an announcement with only a body shows just its text.
    if (pair.first.isNotBlank()) Text(pair.first, color = gold, fontWeight = FontWeight.Bold)
    Text(pair.second, fontSize = 14.sp)
}

@Composable
fun HomeMyPlanTitle() = HomeSectionTitle("باقتي")

/**
 * A centred, dimmed app name in the footer, with 8dp of space above and below.
 */
@Composable
fun HomeNamesTitle() = Text("آية ريلز", Modifier.fillMaxWidth().padding(vertical = 8.dp), color = dim, fontSize = 12.sp, textAlign = TextAlign.Center)

/**
 * The common container for the home cards: full width, the card colour, 14dp of padding, and 4dp
 * between the lines of content.
 */
@Composable
private fun HomeCard(content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = card)) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) { content() }
    }
}
