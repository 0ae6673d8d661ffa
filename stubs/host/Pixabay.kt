package host

import org.json.JSONArray
import org.json.JSONObject

/**
 * Stands in for Pixabay's image search behind the backend function "pixabay-backgrounds"
 * ({action: "search", category, page, per_page} -> {results: {total, totalHits, hits: [...]}}, as Pixabay answers).
 * The library: [PER_CATEGORY] placeholder images for each category the app offers, one colour per category, stored
 * in the public "assets" bucket under "pixabay.com/" (the host Pixabay's own image links carry); tags name the category.
 */
object Pixabay {
    private val CATEGORIES = mapOf("mosque" to "#3D6B5A", "kaaba" to "#2B2B2B", "quran" to "#7A5C2E", "patterns" to "#2F4F7F",
        "architecture" to "#8C6D4F")
    const val PER_CATEGORY = 24

    fun search(b: JSONObject): JSONObject {
        if (b.optString("action") != "search") return JSONObject().put("error", "unknown action")
        val cat = b.optString("category")
        val colour = CATEGORIES[cat] ?: return JSONObject().put("error", "unknown category: $cat")
        val per = b.optInt("per_page", 20).coerceIn(3, 200)
        val page = b.optInt("page", 1).coerceAtLeast(1)
        val hits = JSONArray()
        for (i in (page - 1) * per + 1..minOf(PER_CATEGORY, page * per)) {
            val path = "pixabay.com/$cat-$i.png"
            Backend.objects.getOrPut("assets/$path") { "image/png" to Backend.solidPng(colour, 180, 320) }
            val url = "https://localhost/storage/v1/object/public/assets/$path"
            hits.put(JSONObject().put("id", cat.hashCode().and(0xffff) * 1000 + i).put("tags", "$cat, islamic")
                .put("previewURL", url).put("webformatURL", url).put("largeImageURL", url))
        }
        return JSONObject().put("results", JSONObject().put("total", PER_CATEGORY).put("totalHits", PER_CATEGORY).put("hits", hits))
    }
}
