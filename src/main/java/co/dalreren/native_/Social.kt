/*
 * Shows links to two social profiles in three ways: a reusable round icon, a card row holding both
 * icons, and a one-time animated follow dialog. Each icon tap goes through openLink. The dialog's
 * visibility lives in FollowPrompt.visible, which trigger sets and a delayed coroutine later
 * clears. FollowPopupDialog reads that value on each recomposition. FollowPrompt.init must run
 * before trigger or done; until then trigger does nothing and done returns false.
 */
package co.dalreren.native_

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import android.content.Intent
import android.net.Uri
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

// ---- روابط التواصل ----
const val URL_TIKTOK   = "https://www.tiktok.com/@sample_channel"
const val URL_FACEBOOK = "https://www.facebook.com/share/sample_page/"

/**
 * The NEW_TASK flag lets this start an activity from a non-activity context. Any exception, for
 * example when no app can open the URL, is swallowed, so a tap may do nothing.
 */
fun openLink(ctx: Context, url: String) {
    try {
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    } catch (_: Exception) {}
}

/**
 * Draws a circular clickable icon whose glyph scales with size. The "fb" kind gets a blue circle
 * and a letter at 0.62 of size. Any other kind gets a dark circle with notes at 0.55 of size. With
 * the default 44 those are 27.28sp and 24.2sp; at 56 they are 34.72sp and 30.8sp.
 */
@Composable
fun SocialIcon(kind: String, size: Int = 44, onClick: () -> Unit) {
    val fb = kind == "fb"
    val f = size.toFloat()
    Box(
        modifier = Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(Color(if (fb) 0xFF1877F2 else 0xFF111111))
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        if (fb) {
            Text("f", color = Color.White, fontSize = (f * 0.62f).sp, fontWeight = FontWeight.Black)
        } else {
            Box(contentAlignment = Alignment.Center) {
                val n = (f * 0.55f).sp
                // The two coloured notes are shifted 1.5dp and 1dp in opposite directions. The
                // white note is drawn last, on top, leaving coloured edges visible on either side.
                Text("♪", color = Color(0xFF25F4EE), fontSize = n, modifier = Modifier.offset(x = (-1.5).dp, y = (-1).dp))
                Text("♪", color = Color(0xFFFE2C55), fontSize = n, modifier = Modifier.offset(x = 1.5.dp, y = 1.dp))
                Text("♪", color = Color.White, fontSize = n)
            }
        }
    }
}

/**
 * The text column takes the remaining width through weight, pushing both default-size icons to the
 * end of the row.
 */
@Composable
fun SocialRow() {
    val ctx = LocalContext.current
    Card(
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = card),
    ) {
        Row(
            modifier = Modifier.padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text("تابعنا")
                Text("آخر الأخبار والأفكار على تيك توك وفيسبوك",
                    color = dim, fontSize = 12.sp)
            }
            SocialIcon("tt", onClick = { openLink(ctx, URL_TIKTOK) })
            Spacer(Modifier.width(10.dp))
            SocialIcon("fb", onClick = { openLink(ctx, URL_FACEBOOK) })
        }
    }
}

/**
 * Renders nothing unless FollowPrompt.visible is true. Once it turns false the composable leaves
 * composition, so its remembered state and animations restart the next time it shows.
 */
@Composable
fun FollowPopupDialog() {
    if (!FollowPrompt.visible) return
    val ctx = LocalContext.current
    // Each icon's flag starts from the stored preference and turns true on tap, which stops that
    // icon's pulse.
    val doneTT = remember { mutableStateOf(FollowPrompt.done("tt")) }
    val doneFB = remember { mutableStateOf(FollowPrompt.done("fb")) }

    // أنيميشن دخول صغيرة عند الظهور
    val scale = remember { Animatable(0.82f) }
    val alpha = remember { Animatable(0f) }
    // The two effects are keyed on Unit, so they run once per appearance and in parallel. The card
    // fades in over 350 ms while its scale springs from 0.82 to 1 with some overshoot.
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(350)) }
    LaunchedEffect(Unit) { scale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 220f)) }

    // نبض خفيف
    val inf = rememberInfiniteTransition(label = "glow")
    // Title alpha swings between 0.25 and 0.9 over 1100 ms, reversing each cycle.
    val glow = inf.animateFloat(
        0.25f, 0.9f,
        infiniteRepeatable(tween(1100, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "g",
    )
    // Both unfollowed icons read this one pulse value, so they beat in step between scale 1 and
    // 1.07 every 700 ms.
    val beat = inf.animateFloat(
        1f, 1.07f,
        infiniteRepeatable(tween(700, easing = FastOutSlowInEasing), RepeatMode.Reverse),
        label = "b",
    )

    // The dismiss request is ignored, so back presses and outside taps do not close the dialog.
    // Only visible turning false removes it.
    Dialog(onDismissRequest = { }) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .scale(scale.value)
                .alpha(alpha.value),
            shape = RoundedCornerShape(22.dp),
            colors = CardDefaults.cardColors(containerColor = card),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth().padding(20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(
                    "تابعنا",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.alpha(glow.value),
                )
                Spacer(Modifier.height(16.dp))
                // تنبض الأيقونة حتى تتم المتابعة
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Once tapped, the icon's scale is fixed at 1. For example, after tapping the
                    // first icon only the second keeps pulsing.
                    Box(Modifier.scale(if (doneTT.value) 1f else beat.value)) {
                        SocialIcon("tt", size = 56, onClick = {
                            doneTT.value = true
                            openLink(ctx, URL_TIKTOK)
                        })
                    }
                    Spacer(Modifier.width(16.dp))
                    Box(Modifier.scale(if (doneFB.value) 1f else beat.value)) {
                        SocialIcon("fb", size = 56, onClick = {
                            doneFB.value = true
                            openLink(ctx, URL_FACEBOOK)
                        })
                    }
                }
            }
        }
    }
}

/// نافذة "تابعنا" بعد أول تصدير ناجح: تظهر مرة واحدة وتختفي وحدها بعد ثوانٍ.
object FollowPrompt {
    /**
     * Backed by Compose state, so changes from trigger or its delayed coroutine recompose
     * FollowPopupDialog.
     */
    var visible by mutableStateOf(false)
    private var prefs: SharedPreferences? = null

    /**
     * The application context is used, so the stored preferences reference no activity.
     */
    fun init(ctx: Context) { prefs = ctx.applicationContext.getSharedPreferences("follow", Context.MODE_PRIVATE) }

    /** هل تابع المستخدم هذا الحساب ("tt" أو "fb") من قبل؟ */
    fun done(kind: String): Boolean = prefs?.getBoolean(kind, false) == true

    /**
     * Returns early before init, or once the shown flag is set. The flag is written before the
     * dialog appears. apply updates the in-memory value immediately, so a second call in the same
     * session also returns early. Even if the process ends within the 8000 ms window, the prompt
     * never appears again.
     */
    fun trigger() {
        val p = prefs ?: return
        if (p.getBoolean("shown", false)) return
        p.edit().putBoolean("shown", true).apply()
        visible = true
        appScope.launch { delay(8000); visible = false }
    }
}
