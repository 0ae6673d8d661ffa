package co.dalreren.native_

import org.json.JSONObject

suspend fun pixabayRequest(p: Int, cat: String, max: Int): String {
    // The category is read when the search runs.
    val s = JSONObject().put("action", "search").put("category", cat).put("page", p).put("per_page", max).toString()
    return Api.fn("pixabay-backgrounds", s)
}

// عدد صور Pixabay في الصفحة الواحدة (ستة صفوف من ثلاث)
fun Plan.pixabayMax(): Int = 18
