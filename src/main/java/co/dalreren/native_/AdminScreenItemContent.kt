/*
 * Renders the admin panel body for the selected section index from a shared pair of section index
 * and loaded payload. Object payloads feed the analytics, Telegram and settings views, while list
 * payloads feed the users, plans, announcements and assets views. Editing views get callbacks that
 * write into the shared form and picker states.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import org.json.JSONObject

@Composable
internal fun AdminScreenItemContent(
    ask: (String, String, suspend () -> String) -> Unit,
    formSp: MutableState<FormSpec?>,
    picker: MutableState<Triple<String, List<Pair<String, String>>, (String) -> Unit>?>,
    data: MutableState<Pair<Int, Any?>?>,
    sec: MutableState<Int>,
    allPlans: MutableState<List<JSONObject>>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        // Only render data that was loaded for the currently selected section.
        val serverHit = data.value
        // If data holds section 2's plans while sec is 4, cur becomes null and nothing renders
        // until data for section 4 arrives.
        val cur = serverHit?.takeIf { it.first == sec.value }?.second
        val o = cur as? JSONObject
        // List elements that are not JSONObject are dropped silently.
        val l = (cur as? List<*>)?.filterIsInstance<JSONObject>()
        // Sections 0, 4 and 7 need an object and the rest need a list, so a payload of the wrong
        // shape renders nothing.
        if (cur != null) when (sec.value) {
            0 -> if (o != null) Analytics(o)
            4 -> if (o != null) Telegram(o)
            7 -> if (o != null) SettingsW(o, ask)
            1 -> if (l != null) UsersW(l, allPlans.value, ask, { formSp.value = it }) { t, opts, cb -> picker.value = Triple(t, opts, cb) }
            2 -> if (l != null) PlansW(l, ask, { formSp.value = it })
            3 -> if (l != null) AnnouncementsW(l, ask, { formSp.value = it })
            // Section 5 and every other unmatched index, such as 6, show assets, and only section
            // 5 passes false.
            5 -> if (l != null) Assets(l, false)
            else -> if (l != null) Assets(l, true)
        }
    }
}
