package co.dalreren.native_

import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Without force nothing loads; on failure projects keep their old value and only error changes.
 */
suspend fun refreshProjects(force: Boolean, projects: MutableState<List<JSONObject>>, error: MutableState<String>) {
    if (!force) return
    try {
        val rows: JSONArray = Api.retry { Api.get("projects?select=*&order=updated_at.desc") }
        projects.value = (0 until rows.length()).map { rows.getJSONObject(it) }
    } catch (e: Exception) { error.value = "تعذر تحميل مشاريع الحساب: ${e.message}" }
}

fun storeProjects(context: Context, local: MutableState<JSONArray>, rows: JSONArray) {
    // apply() persists asynchronously; local updates immediately.
    context.getSharedPreferences("s", 0).edit().putString("projects", rows.toString()).apply()
    local.value = rows
}

@Composable
fun MvText(s: String, on: Boolean, st: StudioState, fam: FontFamily, mw: Float) {
    // Sizes scale with mw and fontScale; mw 400 at scale 1 gives 20sp text, 34sp line height.
    Text(s, color = if (on) st.textColor else Color(0xFFC4C2B2), fontSize = (.050f * mw * st.fontScale).sp,
        fontFamily = fam,
        textAlign = TextAlign.Center, lineHeight = (.085f * mw * st.fontScale).sp,
        overflow = TextOverflow.Ellipsis, maxLines = 4)
}
