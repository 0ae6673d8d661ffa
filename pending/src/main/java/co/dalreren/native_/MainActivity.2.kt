/*
 * Builds the home screen as one scrolling column. Two effects fetch data into local Compose state,
 * and each card recomposes as its piece arrives. The first effect is keyed on Api.uid, so it
 * reruns when the signed-in user changes and does nothing while nobody is signed in. The second
 * runs once for data that does not depend on the user. Every fetch has its own try block, so a
 * failed request leaves only its own value empty or null and the other fetches still run.
 */
package co.dalreren.native_

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

@Composable
fun Home(openStudio: () -> Unit, go: (Int) -> Unit = {}) {
    var quotaJ by remember { mutableStateOf<org.json.JSONObject?>(null) }
    var recent by remember { mutableStateOf(listOf<Pair<String, org.json.JSONObject?>>()) }
    // The counts stay null until loaded or when loading fails, so the stats card can tell an
    // unknown count from a real zero.
    var projCount by remember { mutableStateOf<Int?>(null) }
    var vidCount by remember { mutableStateOf<Int?>(null) }
    var ann by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var plans by remember { mutableStateOf(listOf<PlanInfo>()) }
    var planName by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf<String?>(null) }
    var daily by remember { mutableStateOf<Triple<String, String, Int>?>(null) }
    LaunchedEffect(Api.uid) {
        if (Api.uid == null) return@LaunchedEffect
        try { quotaJ = org.json.JSONObject(Api.rpc("get_video_quota")) } catch (_: Exception) {}
        try {
            val p = Api.get("profiles?select=display_name&id=eq.${Api.uid}") as org.json.JSONArray
            // Blank names and the literal text "null" become null, so the header never shows them
            // as a name.
            displayName = p.optJSONObject(0)?.optString("display_name")?.takeIf { it.isNotBlank() && it != "null" }
        } catch (_: Exception) {}
        try {
            val arr = Api.get("projects?select=title,settings,updated_at&order=updated_at.desc&limit=50") as org.json.JSONArray
            // The query returns at most 50 rows, so this count tops out at 50.
            projCount = arr.length()
            // Rows come newest first, so these are the three most recently updated projects; minOf
            // copes with fewer than three, and zero gives an empty list.
            recent = (0 until minOf(3, arr.length())).map {
                val o = arr.getJSONObject(it)
                o.optString("title") to o.optJSONObject("settings")
            }
        } catch (_: Exception) {}
        try {
            val arr = Api.get("saved_videos?select=id&limit=200") as org.json.JSONArray
            // Capped at 200 by the query limit.
            vidCount = arr.length()
        } catch (_: Exception) {}
    }
    LaunchedEffect(Unit) {
        try {
            val arr = Api.get("announcements?select=title,body&is_active=eq.true&order=created_at.desc&limit=5") as org.json.JSONArray
            ann = (0 until arr.length()).map { i -> arr.getJSONObject(i).let { it.optString("title") to it.optString("body") } }
        } catch (_: Exception) {}
        try { plans = loadPlanInfos() } catch (_: Exception) {}
        try { Plan.refresh() } catch (_: Exception) {}
        try {
            planName = org.json.JSONObject(Api.rpc("get_app_settings")).optString("platform_name")
        } catch (_: Exception) {}
        // Ayah of the day — deterministic per day (same day → same ayah on any device)
        try {
            val cal = java.util.Calendar.getInstance()
            // Consecutive days move the index by 37, wrapping modulo 6236, and the +1 keeps it in
            // 1..6236; the day and year come from the device calendar.
            val idx = (cal.get(java.util.Calendar.DAY_OF_YEAR) * 37 + cal.get(java.util.Calendar.YEAR)) % 6236 + 1
            val raw = Api.ext("https://api.alquran.cloud/v1/ayah/$idx/quran-uthmani")
            val a = org.json.JSONObject(raw).getJSONObject("data")
            daily = Triple(a.getString("text"), a.getJSONObject("surah").getString("name"), a.getInt("numberInSurah"))
        } catch (_: Exception) {}
    }
    animateFloatAsState(1f, tween(500, easing = FastOutSlowInEasing), label = "enter")
    // Entrance: the whole list fades in and rises once on first composition.
    val shown1 = remember { mutableStateOf(false) }
    // Flipping the flag after the first composition changes the animation target from 0 to 1, so
    // a1 runs 0→1 over 450 ms instead of starting at 1.
    LaunchedEffect(Unit) { shown1.value = true }
    val a1 by animateFloatAsState(if (shown1.value) 1f else 0f, tween(450), label = "a1")
    // At a1 = 0.5 the list is half transparent and 20 px below its final place; at 1 it sits still
    // and opaque.
    LazyColumn(
        Modifier.fillMaxSize().padding(16.dp)
            .graphicsLayer { alpha = a1; translationY = (1f - a1) * 40f },
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { HomeHeader(displayName) }
        item { HomeStudioButton(openStudio) }
        item { HomeStats(quotaJ, projCount, vidCount) }
        // The banner shows only while signed out.
        if (Api.uid == null) item { SpreadBanner() }
        item { HomeDailyCard(openStudio, daily) }
        item { HomeNavCard(openStudio, go) }
        item { HomeCommands() }
        if (recent.isNotEmpty()) {
            item { HomeSectionTitle("RECENT PROJECTS") }
            items(recent) { RecentRow(it.first, it.second, openStudio) }
        }
        item { HomeMoreTitle() }
        item { HomeSocialIcons() }
        item { HomeContactIcons() }
        // The fallback card appears whenever there are no announcements, whether none are active
        // or the fetch failed.
        if (ann.isEmpty()) item { CloudCard() }
        items(ann) { AnnouncementRow(it) }
        item { HomeMyPlanTitle() }
        // The plans card is skipped when loadPlanInfos failed or returned nothing.
        if (plans.isNotEmpty()) item { PlansCard(plans) }
        item { HomeNamesTitle() }
    }
}
