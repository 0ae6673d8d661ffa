/*
 * Renders a card for permanently deleting the user's account, gated by the constant
 * DELETE_ENABLED, which at its current value makes the card show only a disabled button and a
 * notice and then return. When enabled, the step state moves from the button (0) to a warning
 * dialog (1) to a confirmation dialog (2) that needs the typed word and a non-empty password.
 * Confirming launches a coroutine that calls Api.login, runs the delete_my_account RPC as a dry
 * run and then for real, removes each returned storage path from saved-videos, clears local
 * notification switches and saved projects, and calls onDeleted. Server errors pass through
 * explainDeleteError, and the resulting text is shown inside the confirmation dialog.
 */
package co.dalreren.native_

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject

// حذف الحساب عبر delete_my_account: فحص تجريبي (dry run) ثم الحذف الحقيقي بكلمة المرور،
// ثم إزالة ملفات التخزين المُعادة وتنظيف الأثر المحلي.
// ما دام DELETE_ENABLED = false يظهر زر معطّل ورسالة "غير متاح حاليًا" فقط.

// حالة الدعم الحالية: false = غير مفعّل.
const val DELETE_ENABLED = false

/**
 * isAdmin adds a line to the warning and makes confirmation fail before any server call; onDeleted
 * runs only after the real RPC and the local cleanup finish without throwing.
 */
@Composable
fun DeleteAccountCard(isAdmin: Boolean, onDeleted: () -> Unit) {
    // Captured during composition and used later inside the coroutine for login, notification
    // settings and shared preferences.
    val ctx = LocalContext.current
    // Scope belongs to this composition, so the deletion coroutine is cancelled if the card leaves
    // the screen.
    val scope = rememberCoroutineScope()
    // 0=زر، 1=تحذير، 2=تأكيد (كلمة + كلمة مرور).
    val step = remember { mutableStateOf(0) }
    // word and pw are cleared each time the main button reopens the flow, so input from an earlier
    // attempt never carries over.
    val word = remember { mutableStateOf("") }
    val pw = remember { mutableStateOf("") }
    // True while the coroutine runs; it disables both dialog buttons and blocks dismissal, so a
    // second deletion cannot start mid-request.
    val busy = remember { mutableStateOf(false) }
    // Last error text; an empty string means no error line is drawn.
    val msg = remember { mutableStateOf("") }
    val red = Color(0xFFFF8A80)

    // زر معطّل صريح (لا يفتح أي تدفق تدميري) ما دام الحذف غير مفعّل.
    if (!DELETE_ENABLED) {
        OutlinedButton(
            onClick = { },
            modifier = Modifier.fillMaxWidth().height(46.dp),
            enabled = false
        ) { Text("حذف حسابي نهائيًا", color = red) }
        Text(
            "غير متاح حاليًا: الميزة قيد المراجعة الأمنية ولم تُفعَّل بعد.",
            color = Color(0xFFFFB74D),
            fontSize = 12.sp
        )
        // Returning here means none of the step state is read and no dialog below is ever composed
        // while the flag is false.
        return
    }

    // === تدفق الحذف التدميري — لا يُصَل إليه ما دام DELETE_ENABLED=false ===
    OutlinedButton(
        onClick = { step.value = 1; word.value = ""; pw.value = ""; msg.value = "" },
        modifier = Modifier.fillMaxWidth().height(46.dp)
    ) { Text("حذف حسابي نهائيًا", color = red) }
    // Any dismissal returns to step 0; only the continue button advances to the confirmation step.
    if (step.value == 1) {
        AlertDialog(
            onDismissRequest = { step.value = 0 },
            confirmButton = {
                TextButton(onClick = { step.value = 2 }) { Text("متابعة", color = red) }
            },
            dismissButton = {
                TextButton(onClick = { step.value = 0 }) { Text("إلغاء") }
            },
            text = {
                Text(
                    "سيتم حذف حسابك وكل بياناتك من الخوادم: المشاريع، الفيديوهات المحفوظة، وبيانات الباقة والرصيد. لا يمكن التراجع عن ذلك." + (if (isAdmin) "\n\nتنبيه: حسابك مسؤول، وبعد الحذف لن تتمكن من دخول لوحة الإدارة بهذا الحساب." else "") + "\n\nالفيديوهات المصدَّرة على هاتفك لا تُحذف."
                )
            }
        )
    }
    if (step.value == 2) {
        AlertDialog(
            onDismissRequest = { if (!busy.value) step.value = 0 },
            confirmButton = {
                TextButton(
                    enabled = !busy.value && word.value.trim() == "حذف" && pw.value.isNotEmpty(),
                    onClick = {
                        busy.value = true; msg.value = ""
                        scope.launch {
                            // Any exception from login, either RPC or local cleanup lands in the
                            // outer catch, which leaves step at 2 so the user can read the error
                            // and retry.
                            try {
                                // Checked before login, so an admin account never reaches the
                                // server from this screen.
                                if (isAdmin) throw Exception("حساب المسؤول لا يُحذف من التطبيق. احذفه يدويًا من لوحة Supabase.")
                                // A null stored email becomes an empty string; errors from this
                                // call reach msg unmapped, since only the two RPC calls go through
                                // explainDeleteError.
                                Api.login(Api.email ?: "", pw.value, ctx)
                                // فحص تجريبي (dry run) قبل الحذف الحقيقي.
                                try { Api.rpc("delete_my_account", JSONObject().put("p_dry_run", true).toString()) }
                                catch (e: Exception) { throw explainDeleteError(e) }
                                // الحذف الحقيقي: الرد يحمل مسارات ملفات التخزين.
                                val res = try {
                                    // A failed call or a reply that is not a JSON object goes
                                    // through explainDeleteError and keeps its own message.
                                    JSONObject(Api.rpc("delete_my_account", JSONObject()
                                        .put("p_password", pw.value)
                                        .put("p_dry_run", false).toString()))
                                } catch (e: Exception) { throw explainDeleteError(e) }
                                // إزالة ملفات التخزين (أفضل جهد؛ يُتجاهل الفشل).
                                val paths = res.optJSONArray("storage_paths")
                                // optJSONArray gives null when the key is missing or not an array,
                                // and then no files are removed.
                                if (paths != null) {
                                    for (i in 0 until paths.length()) {
                                        val p = paths.optString(i)
                                        if (p.isBlank()) continue
                                        // Each removal is attempted on its own after the real RPC
                                        // succeeded, so one failed path neither stops the rest nor
                                        // reports the deletion as failed.
                                        try { Api.removeObj("saved-videos", p) } catch (_: Exception) {}
                                    }
                                }
                                // تنظيف الأثر المحلي ثم الخروج.
                                Notif.set(ctx, "daily", false); Notif.set(ctx, "video", false)
                                // Only the projects key is removed; other entries in this
                                // preferences file remain.
                                ctx.getSharedPreferences("s", android.content.Context.MODE_PRIVATE)
                                    .edit().remove("projects").apply()
                                // Resetting the step closes the dialog before the caller reacts to
                                // onDeleted.
                                step.value = 0
                                onDeleted()
                            } catch (e: Exception) { msg.value = "تعذر الحذف: ${e.message ?: e.javaClass.simpleName}" }
                            // Runs after both success and a caught error, re-enabling the buttons.
                            busy.value = false
                        }
                    }
                ) { Text(if (busy.value) "…" else "احذف حسابي", color = red) }
            },
            dismissButton = {
                TextButton(onClick = { step.value = 0 }, enabled = !busy.value) { Text("إلغاء") }
            },
            text = {
                Column {
                    // The confirm button stays disabled until the trimmed first field equals the
                    // word and the password is non-empty.
                    Text("اكتب كلمة «حذف» وكلمة مرور حسابك للتأكيد.", fontSize = 13.sp)
                    OutlinedTextField(
                        value = word.value, onValueChange = { word.value = it },
                        label = { Text("اكتب: حذف") }, singleLine = true,
                        modifier = Modifier.fillMaxWidth()
                    )
                    OutlinedTextField(
                        value = pw.value, onValueChange = { pw.value = it },
                        label = { Text("كلمة المرور") }, singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        modifier = Modifier.fillMaxWidth()
                    )
                    // Shows the message set by the coroutine's catch block.
                    if (msg.value.isNotEmpty()) Text(msg.value, color = red, fontSize = 12.sp)
                }
            }
        )
    }
}

// يحوّل أخطاء الخادم المعروفة إلى رسائل مفهومة، ويُبقي غيرها كما هي.
private fun explainDeleteError(e: Exception): Exception {
    // A null message becomes empty, which matches no case and is returned as an empty message.
    val msg = e.message ?: ""
    // Always returns a new Exception carrying only text, dropping the original type and cause; the
    // caller reads just its message.
    return Exception(
        when {
            // The first matching branch wins; only the function-not-found phrase ignores case, the
            // other checks are case-sensitive.
            msg.contains("PGRST202") || msg.contains("Could not find the function", true) ->
                "ميزة الحذف غير مفعّلة على الخادم بعد. لم يُحذف شيء."
            msg.contains("wrong password") -> "كلمة المرور غير صحيحة. لم يُحذف شيء."
            msg.contains("recent login") -> "يلزم تسجيل دخول حديث. أعد المحاولة. لم يُحذف شيء."
            msg.contains("admin accounts") -> "حساب المسؤول لا يُحذف من التطبيق. لم يُحذف شيء."
            msg.contains("unreviewed reference") -> "الخادم رفض الحذف لوجود بيانات مرتبطة لم تُراجَع. لم يُحذف شيء."
            else -> msg
        }
    )
}
