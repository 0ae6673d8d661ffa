package co.dalreren.native_

import androidx.compose.runtime.MutableState
import org.json.JSONObject

private suspend fun searchPixabay(p: Int, cat: MutableState<String>): String {
    // The category is read when the search runs.
    val s = JSONObject().put("action", "search").put("category", cat.value).put("page", p).toString()
    return Api.fn("pixabay-backgrounds", s)
}
