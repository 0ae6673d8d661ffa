/*
 * Collects a feature rating and a written opinion in two places: an expandable card and a modal
 * dialog. Both build one plain-text string with feedbackMessage and send it through
 * Api.submitSuggestion. Each composable keeps its own form state in remembered Compose state and
 * sends on its own coroutine scope. A busy flag blocks a second send until the first one finishes.
 * The dialog is shown only while FeedbackPrompt.feature holds a value, and every way of closing it
 * clears that value.
 */
package co.dalreren.native_

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/// آراء المستخدمين في الميزات: بطاقة داخل الصفحة ونافذة منبثقة عن ميزة معيّنة.

/// قائمة الميزات التي يمكن إرسال رأي عنها.
val FEEDBACK_FEATURES = listOf(
    "المصحف (المشغل)",
    "التحميل بدون إنترنت",
    "التصدير (التقدم والإلغاء)",
    "الخلفيات والمؤثرات والمعاينة",
    "التسجيل بصوتي",
    "أخرى",
)

/// عرض نموذج الإقتراح داخل الصفحة (بطاقة قابلة للطيّ).
@Composable
fun FeedbackCard() {
    val scope = rememberCoroutineScope()
    // Starts false, so the card first shows only the button. Cancel sets it back to false but
    // keeps the chosen feature, stars and text.
    var open by remember { mutableStateOf(false) }
    var feature by remember { mutableStateOf(FEEDBACK_FEATURES[0]) }
    // 0 means no star has been tapped, and it is sent as is, giving "⭐0/5" in the message.
    var stars by remember { mutableStateOf(0) }
    var text by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Holds the success text, an exception message or the disabled notice; an empty string hides
    // the status line.
    var status by remember { mutableStateOf("") }   // رسالة نجاح/خطأ
    // True from the click until the launched send completes, whether it succeeded or failed.
    var busy by remember { mutableStateOf(false) }

    Card(
        Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = card),
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("💬 شاركنا رأيك في الميزات الجديدة", color = gold, fontSize = 14.sp)
            if (!open) {
                Spacer(Modifier.height(8.dp))
                OutlinedButton(
                    onClick = { open = true },
                    modifier = Modifier.fillMaxWidth().height(44.dp),
                ) { Text("إرسال اقتراح") }
            } else {
                Spacer(Modifier.height(8.dp))

                // اختيار الميزة: شبكة من خانتين في كل صف.
                Text("الميزة", fontSize = 12.sp, color = dim)
                // chunked(2) turns the six features into three rows of two; with an odd count, the
                // last row holds a single chip.
                for (row in FEEDBACK_FEATURES.chunked(2)) {
                    Row(
                        Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(6.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        for (f in row) {
                            FilterChip(
                                selected = feature == f,
                                onClick = { feature = f },
                                label = { Text(f, fontSize = 12.sp) },
                                modifier = Modifier.weight(1f),
                            )
                        }
                        // Fills the empty half of a one-chip row, so a fifth feature alone in row
                        // three would keep the same width as the chips above it.
                        if (row.size == 1) Spacer(Modifier.weight(1f))
                    }
                }

                Spacer(Modifier.height(8.dp))
                Text("تقييمك", fontSize = 12.sp, color = dim)
                // النجوم: اتجاه ثابت من اليسار إلى اليمين مهما كان اتجاه الواجهة.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Tapping star i sets stars to i and fills stars 1 through i, so tapping
                        // the third shows three filled and two empty; tapping can never bring the
                        // rating back to 0.
                        for (i in 1..5) {
                            Text(
                                text = if (i <= stars) "★" else "☆",
                                color = gold,
                                fontSize = 26.sp,
                                modifier = Modifier.clickable { stars = i }.padding(horizontal = 2.dp),
                            )
                        }
                    }
                }

                // The name field is shown only while Api.token is null, but name is passed to
                // feedbackMessage either way, and a blank name gets the default sender.
                if (Api.token == null) {
                    OutlinedTextField(
                        name, { name = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("الاسم (اختياري)") },
                        singleLine = true,
                    )
                }
                OutlinedTextField(
                    text, { text = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    label = { Text("رأيك أو اقتراحك") },
                    minLines = 3,
                )
                if (status.isNotEmpty()) {
                    // Messages starting with "تم", the prefix of the success text set below, are
                    // drawn in gold; every other status uses the second color.
                    Text(
                        status, color = if (status.startsWith("تم")) gold else red,
                        fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
                    )
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // إلغاء: لا يُرسل شيئاً، يخبئ النموذج ويمسح رسالة الحالة.
                    OutlinedButton(
                        onClick = { open = false; status = "" },
                        modifier = Modifier.weight(1f).height(44.dp),
                    ) { Text("إلغاء") }
                    Button(
                        onClick = {
                            if (!FEEDBACK_SEND_ENABLED) {
                                // This check comes before the busy guard, so while sending is
                                // disabled a click only shows the notice and never starts a
                                // request.
                                status = "الإرسال معطّل مؤقتاً — شكراً لك"
                                return@Button
                            }
                            if (busy) return@Button
                            busy = true; status = ""
                            scope.launch {
                                // The email argument is always empty here, so "()" follows the
                                // sender in the message.
                                val m = feedbackMessage(feature, stars, name, "", text)
                                // Any exception from submitSuggestion becomes the status text,
                                // using its message when there is one and a fixed fallback
                                // otherwise.
                                runCatching { Api.submitSuggestion(m) }
                                    .onSuccess { status = "تم الإرسال — شكراً لك" }
                                    .onFailure { status = it.message ?: "تعذّر الإرسال" }
                                // Runs after both outcomes, which enables the button again for a
                                // retry or a new suggestion.
                                busy = false
                            }
                        },
                        modifier = Modifier.weight(1f).height(44.dp),
                        enabled = !busy,
                    ) { Text("إرسال") }
                }
            }
        }
    }
}

/// سؤال منبثق عن ميزة معيّنة، يظهر ما دامت FeedbackPrompt.feature غير فارغة.
@Composable
fun FeedbackPromptDialog() {
    // Nothing is composed while FeedbackPrompt.feature is null; every close action in the dialog
    // sets it to null so this return is taken.
    val feat = FeedbackPrompt.feature ?: return
    val sc = rememberCoroutineScope()
    // Keyed on feat, so all form state resets when a different feature is prompted and survives
    // recomposition for the same one.
    var feature by remember(feat) { mutableStateOf(feat) }
    var stars by remember(feat) { mutableStateOf(0) }
    var text by remember(feat) { mutableStateOf("") }
    var status by remember(feat) { mutableStateOf("") }   // رسالة خطأ
    var busy by remember(feat) { mutableStateOf(false) }

    // Sending here does not check FEEDBACK_SEND_ENABLED, and success closes the dialog instead of
    // showing a confirmation. The title depends on whether feat starts with the same prefix as the
    // export entry in FEEDBACK_FEATURES.
    AlertDialog(
        onDismissRequest = { FeedbackPrompt.feature = null },
        confirmButton = {
            Button(
                onClick = {
                    if (busy) return@Button
                    busy = true; status = ""
                    sc.launch {
                        // Name and email are both empty, so the message always shows
                        // feedbackMessage's default sender followed by "()".
                        val m = feedbackMessage(feature, stars, "", "", text)
                        // On failure the dialog stays open with the error shown, so the user can
                        // send again.
                        runCatching { Api.submitSuggestion(m) }
                            .onSuccess { FeedbackPrompt.feature = null }
                            .onFailure { status = it.message ?: "تعذّر الإرسال" }
                        busy = false
                    }
                },
                enabled = !busy,
            ) { Text("إرسال") }
        },
        dismissButton = {
            TextButton(onClick = { FeedbackPrompt.feature = null }) { Text("لاحقاً") }
        },
        title = {
            Text(
                if (feat.startsWith("التصدير")) "عجبك الفيديو؟" else "عجبك التحميل؟",
                color = gold,
            )
        },
        text = {
            Column {
                Text("رأيك يساعدنا نحسّن التطبيق. ممكن تقيّم الميزة؟", color = dim, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                // Shows the prompted feature; there are no chips here, so it cannot be changed.
                Text("الميزة: $feature", fontSize = 12.sp)
                // النجوم: اتجاه ثابت من اليسار إلى اليمين مهما كان اتجاه الواجهة.
                CompositionLocalProvider(LocalLayoutDirection provides LayoutDirection.Ltr) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        for (i in 1..5) {
                            Text(
                                text = if (i <= stars) "★" else "☆",
                                color = gold,
                                fontSize = 26.sp,
                                modifier = Modifier.clickable { stars = i }.padding(horizontal = 2.dp),
                            )
                        }
                    }
                }
                // The opinion is optional: empty text still sends, leaving an empty body after the
                // newline.
                OutlinedTextField(
                    text, { text = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text("رأيك (اختياري)") },
                    minLines = 2,
                )
                // Only errors reach status here because success closes the dialog, so this text
                // always uses the error color.
                if (status.isNotEmpty()) {
                    Text(
                        status, color = red,
                        fontSize = 12.sp, modifier = Modifier.padding(top = 4.dp),
                    )
                }
                // A third way to close the dialog, with the same effect as dismissing it or
                // pressing the later button.
                TextButton(onClick = { FeedbackPrompt.feature = null }) { Text("تخطي") }
            }
        },
    )
}

/// يبني نص الرسالة المُرسَلة من الحقول المُدخلة.
/// الشكل الثابت: "[رأي في ميزة: <feature> ⭐<stars>/5] من: <name> (<email>)\n<text>".
fun feedbackMessage(feature: String, stars: Int, name: String, email: String, text: String): String {
    // ifBlank treats empty and whitespace-only names alike and replaces both with the fixed
    // default sender.
    val who = name.ifBlank { "فاعل خير" }
    // Trimming removes leading and trailing spaces and newlines, so the body starts right after
    // the header line.
    val body = text.trim()
    // For example, feature "Other", stars 4, name "  ", email "" and text " nice \n" give "[رأي في
    // ميزة: Other ⭐4/5] من: فاعل خير ()", then a newline and "nice"; the parentheses stay even
    // when email is empty.
    return "[رأي في ميزة: $feature ⭐$stars/5] من: $who ($email)\n$body"
}

/// تفعيل إرسال الآراء.
const val FEEDBACK_SEND_ENABLED = true

/// حالة السؤال المنبثق: يُسأل المستخدم عن كل ميزة مرة واحدة فقط، والمسؤول محفوظ في "feedback".
object FeedbackPrompt {
    var feature by mutableStateOf<String?>(null)
    private var prefs: SharedPreferences? = null

    fun init(ctx: Context) { prefs = ctx.applicationContext.getSharedPreferences("feedback", Context.MODE_PRIVATE) }

    /** يُظهر السؤال عن [f] بعد أول استعمال ناجح لها، ولا يعود إليه بعدها. */
    fun trigger(f: String) {
        val p = prefs ?: return
        if (p.getBoolean(f, false)) return
        p.edit().putBoolean(f, true).apply()
        feature = f
    }
}
