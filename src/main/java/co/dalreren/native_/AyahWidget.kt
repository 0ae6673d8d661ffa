/*
 * Home-screen widget showing one verse per local day. onUpdate works on a background thread kept
 * alive by goAsync(). It fetches from the alquran.cloud API only when the stored day key differs
 * from today, then caches the text and reference in the "widget" preferences. Every widget id then
 * gets the cached values and a tap that opens MainActivity.
 */
package co.dalreren.native_

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.widget.RemoteViews
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

class AyahWidget : AppWidgetProvider() {
    override fun onUpdate(c: Context, m: AppWidgetManager, ids: IntArray) {
        val pending = goAsync()
        Thread {
            try {
            val prefs = c.getSharedPreferences("widget", Context.MODE_PRIVATE)
            // Local day key: year * 1000 + day of year.
            val cal = java.util.Calendar.getInstance()
            val today = cal.get(java.util.Calendar.YEAR) * 1000 + cal.get(java.util.Calendar.DAY_OF_YEAR)
            // The default 0 never equals a real key, so the first update always fetches.
            if (prefs.getInt("day", 0) != today) {
                try {
                    // Deterministic verse number (1..6236) for this date.
                    val n = (cal.get(java.util.Calendar.DAY_OF_YEAR) * 37 + cal.get(java.util.Calendar.YEAR)) % 6236 + 1
                    // execute() blocks, which is acceptable on this worker thread. If the request
                    // or parse fails, "day" stays unset, so the next update retries.
                    val body = OkHttpClient().newCall(
                        Request.Builder().url("https://api.alquran.cloud/v1/ayah/$n/quran-uthmani").build()
                    ).execute().use { res -> res.body.string() }
                    val d = JSONObject(body).getJSONObject("data")
                    // Day, text and reference are saved together only after parsing succeeds.
                    prefs.edit()
                        .putInt("day", today)
                        .putString("t", d.getString("text"))
                        .putString("r", d.getJSONObject("surah").getString("name") + " • آية " + String.format(Locale.US, "%d", d.getInt("numberInSurah")))
                        .apply()
                } catch (_: Exception) { /* no data — show saved, or the prompt */ }
            }
            // Saved verse, or an Arabic prompt to open the app.
            val t = prefs.getString("t", "افتح التطبيق لعرض آية اليوم") ?: ""
            val r = prefs.getString("r", "") ?: ""
            // One immutable intent with request code 0 is shared by all widget ids.
            val tap = PendingIntent.getActivity(c, 0, Intent(c, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE)
            for (id in ids) {
                val v = RemoteViews(c.packageName, R.layout.widget)
                v.setTextViewText(R.id.wtext, t)
                v.setTextViewText(R.id.wref, r)
                v.setOnClickPendingIntent(R.id.root, tap)
                m.updateAppWidget(id, v)
            }
            } finally { pending.finish() }
        }.start()
    }
}
