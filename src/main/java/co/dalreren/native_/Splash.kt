/*
 * Turns the app settings into a splash screen configuration and draws it. parseSplash maps a
 * settings JSON object to a SplashCfg. cachedSplash rebuilds one from the JSON saved in shared
 * preferences, and refreshSplash fetches fresh settings, saves them, then parses them.
 * SplashScreen draws the background colour, then a muted looping video or a cropped image, then
 * the name and subtitle on top.
 */
package co.dalreren.native_

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

// ---- Splash screen (enabled via splash_enabled) ----
// Cached locally in shared preferences, refreshed from get_app_settings.

fun parseSplash(j: org.json.JSONObject): SplashCfg {
    // If parseColor rejects the string, the same default colour is used as a literal int.
    val bg = try { android.graphics.Color.parseColor(j.optString("splash_background_color", "#071210")) }
        catch (e: Exception) { 0xFF071210.toInt() }
    var type = j.optString("splash_media_type", "none").lowercase().trim()
    val murl = j.optString("splash_media_url", "")
    // Any type other than video or image is inferred from the URL. For example, "x/a.MP4?t=1"
    // becomes "x/a.mp4" and so "video". An image URL is never inferred and stays "none".
    if (type != "video" && type != "image") {
        val clean = murl.substringBefore("?").lowercase()
        type = if (clean.endsWith(".mp4") || clean.endsWith(".webm")) "video" else "none"
    }
    // The duration is clamped to 0 to 10 seconds. OR-ing 0xFF000000 into bg forces full alpha, so
    // a colour parsed without alpha still draws opaque.
    return SplashCfg(
        enabled = j.optBoolean("splash_enabled", false),
        type = type,
        url = murl,
        subtitle = j.optString("splash_subtitle", ""),
        seconds = j.optDouble("splash_duration_seconds", 2.0).toFloat().coerceIn(0f, 10f),
        bg = bg or 0xFF000000.toInt(),
        name = j.optString("platform_name", "آية ريلز"),
    )
}
/**
 * Returns null when nothing is cached or the stored text fails to parse.
 */
fun cachedSplash(ctx: Context): SplashCfg? = try {
    val s = ctx.getSharedPreferences("splash", Context.MODE_PRIVATE).getString("cfg", null)
    if (s != null) parseSplash(org.json.JSONObject(s)) else null
} catch (e: Exception) { null }
suspend fun refreshSplash(ctx: Context): SplashCfg? {
    return try {
        // Waits at most 4000 ms. On timeout j is null and nothing is cached. Any exception also
        // yields null.
        val j = kotlinx.coroutines.withTimeoutOrNull(4000) {
            org.json.JSONObject(Api.rpc("get_app_settings"))
        }
        if (j != null) {
            // Stores the whole settings object, so cachedSplash runs it through the same parser
            // later.
            ctx.getSharedPreferences("splash", Context.MODE_PRIVATE).edit().putString("cfg", j.toString()).apply()
            parseSplash(j)
        } else null
    } catch (e: Exception) { null }
}

@Composable
fun SplashScreen(c: SplashCfg) {
    // Loads the still image for image splashes; stays null on failure.
    val image = remember { mutableStateOf<androidx.compose.ui.graphics.ImageBitmap?>(null) }
    // Keyed on the URL, so the image reloads only when the URL changes.
    androidx.compose.runtime.LaunchedEffect(c.url) {
        if (c.type == "image") {
            image.value = try {
                loadBmp(c.url, 2)
            } catch (e: Exception) {
                null
            }
        }
    }
    Box(
        Modifier.fillMaxSize().background(Color(c.bg)).clipToBounds(),
        contentAlignment = Alignment.Center,
    ) {
        if (c.type == "video") {
            androidx.compose.ui.viewinterop.AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { ctx ->
                    android.widget.VideoView(ctx).apply {
                        setVideoPath(c.url)
                        setOnPreparedListener { mp ->
                            mp.setVolume(0f, 0f)
                            mp.isLooping = true
                            // Clamping to 1 keeps the divisions below from dividing by zero when
                            // the size is unknown.
                            val videoWidth = mp.videoWidth.toFloat().coerceAtLeast(1f)
                            val videoHeight = mp.videoHeight.toFloat().coerceAtLeast(1f)
                            post {
                                // For a 1080x1920 view and a 1920x1080 video, the ratios are
                                // 0.5625 and 1.778, so the scale is about 3.16.
                                val scale = maxOf(width / videoWidth, height / videoHeight) /
                                    minOf(width / videoWidth, height / videoHeight)
                                scaleX = scale
                                scaleY = scale
                            }
                            start()
                        }
                        // Returning true marks the error as handled, so VideoView shows no error
                        // dialog.
                        setOnErrorListener { _, _, _ -> true }
                    }
                },
            )
        }
        // Drawn after the video, so a loaded image covers it. Crop fills the box.
        image.value?.let {
            androidx.compose.foundation.Image(
                bitmap = it,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = androidx.compose.ui.layout.ContentScale.Crop,
            )
        }
        // Declared last, so the text draws above any media.
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
            Text(c.name, color = gold, fontSize = 34.sp)
            if (c.subtitle.isNotBlank()) Text(c.subtitle, color = Color(0xFFECEBDC), fontSize = 14.sp)
        }
    }
}
