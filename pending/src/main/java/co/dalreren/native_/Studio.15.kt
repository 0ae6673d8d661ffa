package co.dalreren.native_

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

private val Dim = Color(0xFF9AB8A8)

@Composable
fun ProjectsTab(st: StudioState) {
    val c = LocalContext.current
    val scope = rememberCoroutineScope()
    var all by remember { mutableStateOf(projects(c)) }
    var title by remember { mutableStateOf("") }
    var cloud by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var msg by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Both the token and the user id must be present. This is read on each recomposition, not held
    // as state.
    val logged = Api.token != null && Api.uid != null

    suspend fun refresh() = projectsTabRefresh(logged, { cloud = it }, { msg = it })

    // Persists the phone's project list and shows it.
    fun store(arr: JSONArray) {
        // Mode 0 is private to this app. The write completes in the background, and the shown list
        // updates at once.
        c.getSharedPreferences("pro", 0).edit().putString("projects", arr.toString()).apply()
        all = arr
    }

    // Keyed on the login state, so the cloud list is fetched again whenever the user logs in or
    // out.
    LaunchedEffect(logged) { refresh() }

    Lbl(if (logged) "احفظ الإعدادات الحالية كمشروع في حسابك (يظهر أيضًا في الموقع)" else "احفظ الإعدادات الحالية كمشروع (على هذا الهاتف). سجّل الدخول من حسابي لحفظها في حسابك")
    OutlinedTextField(title, { title = it }, Modifier.fillMaxWidth(), label = { Text("اسم المشروع") }, singleLine = true)
    Button(onClick = {
            if (logged) {
                // The save button stays disabled until the save reports busy as false, which stops
                // duplicate cloud saves.
                busy = true; msg = ""
                scope.launch { projectsTabSaveCloud(title, st, { msg = it }, logged, { cloud = it }, { busy = it }) }
            } else {
                // The default name counts projects before the new one is added, so with two stored
                // it becomes "مشروع 3". The list is re-read from storage here rather than taken
                // from the shown copy.
                val arr = projects(c); arr.put(st.toJson(title.ifBlank { "مشروع ${arr.length() + 1}" })); store(arr); title = ""
            }
        }, Modifier.fillMaxWidth().padding(top = 8.dp).height(46.dp), enabled = !busy) {
        Text(if (logged) "حفظ في حسابي" else "حفظ على الهاتف")
    }
    if (msg.isNotEmpty()) Text(msg, Modifier.padding(top = 4.dp), color = Dim, fontSize = 13.sp)

    if (logged) {
        Lbl("مشاريع حسابي (${cloud.size})")
        if (cloud.isEmpty()) Text("لا توجد مشاريع في حسابك بعد", color = Dim)
        cloud.forEach { p ->
            Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = card)) {
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Cloud projects carry their name under "title", while phone projects use
                    // "name".
                    Text(p.optString("title"), Modifier.weight(1f))
                    TextButton({ projectsTabEdit(p, st, { msg = it }) }) { Text("تحميل") }
                    TextButton({ projectsTabRemove(scope, p, logged, { cloud = it }, { msg = it }) }) { Text("حذف", color = Color(0xFFF87171)) }
                }
            }
        }
    }

    Lbl("مشاريع على هذا الهاتف (${all.length()})")
    if (all.length() == 0) Text("لا توجد مشاريع محفوظة بعد", color = Dim)
    for (i in 0 until all.length()) {
        val p = all.getJSONObject(i)
        Card(Modifier.fillMaxWidth().padding(vertical = 4.dp), colors = CardDefaults.cardColors(containerColor = card)) {
            Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(p.optString("name"), Modifier.weight(1f))
                TextButton({ projectsTabOpen(st, p) }) { Text("تحميل") }
                // Deletion goes by position, so the index must match the list currently shown.
                TextButton({ projectsTabDeleteAt(i, { all = it }, c) }) { Text("حذف", color = Color(0xFFF87171)) }
            }
        }
    }
}
