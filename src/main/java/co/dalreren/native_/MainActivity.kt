/*
 * Draws a scrollable sign-in and sign-up form in Compose and keeps every field, the mode flag, the
 * messages and the busy flag as remembered local state. Buttons check the input locally, then
 * launch signIn, sendReset or createAccount on a coroutine scope bound to this composition. They
 * hand over the field values plus lambdas that write back into error, info and busy, and those
 * lambdas are the only shown way busy is cleared. The ok callback is passed through unchanged and
 * never called here.
 */
package co.dalreren.native_

import android.util.Patterns
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

/**
 * Accent colour shared by the title and the info message.
 */
private val Gold = Color(0xFFD4AF37)

/**
 * ok is only forwarded to signIn and createAccount, so any navigation after login depends on those
 * functions calling it.
 */
@Composable fun Login(ok: () -> Unit) {
    var email by remember { mutableStateOf("") }
    var pass by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var name by remember { mutableStateOf("") }
    // Switching modes clears only error and info, so name, email and passwords keep their values
    // when the user toggles back and forth.
    var signup by remember { mutableStateOf(false) } // وضع إنشاء الحساب اليدوي
    var error by remember { mutableStateOf("") }
    var info by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when Login leaves the composition.
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // This is recomputed on every recomposition from the trimmed email, so it always matches the
    // current field; only reset and sign-up use it, while sign-in only needs a non-blank email.
    val emailLooksValid = Patterns.EMAIL_ADDRESS.matcher(email.trim()).matches()


    // verticalScroll keeps the lower buttons reachable when the form is taller than the screen.
    Column(
        Modifier.fillMaxSize().padding(28.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("آية ريلز", color = Gold, fontSize = 34.sp)
        Text(if (signup) "إنشاء حساب جديد" else "استوديو صناعة الفيديوهات القرآنية", color = Dim)
        Spacer(Modifier.height(24.dp))

        // The name field exists only in sign-up mode, but its state survives while it is hidden.
        if (signup) {
            OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), singleLine = true,
                label = { Text("الاسم") })
        }

        // حقل البريد
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            label = { Text("البريد الإلكتروني") }
        )

        // حقل كلمة المرور
        OutlinedTextField(
            value = pass,
            onValueChange = { pass = it },
            modifier = Modifier.fillMaxWidth(),
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            label = { Text("كلمة المرور") }
        )

        // تأكيد كلمة المرور (إنشاء حساب فقط)
        if (signup) {
            // Its value is used only when it is compared with pass at submit.
            OutlinedTextField(
                confirm,
                { confirm = it },
                Modifier.fillMaxWidth(),
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                label = { Text("تأكيد كلمة المرور") },
            )
        }

        // Every action clears both messages before it runs, so at most one of them is normally
        // left from the last action.
        if (error.isNotEmpty()) Text(error, color = Color(0xFFFF6B6B), textAlign = TextAlign.Center)
        if (info.isNotEmpty()) Text(info, color = Gold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(12.dp))

        // The sign-in button stays disabled while busy is true or either field is blank; for
        // example, an email of three spaces counts as blank.
        if (!signup) {
            // Email/Pass sign-in
            Button(
                onClick = {
                    busy = true; error = ""; info = ""
                    scope.launch {
                        // Busy was set to true just before this launch and stays true until signIn
                        // reports false through the last lambda.
                        signIn(ctx, ok, email, pass, { error = it }, { busy = it })
                    }
                },
                modifier = Modifier.fillMaxWidth(), enabled = !busy && email.isNotBlank() && pass.isNotBlank()
            ) { Text("دخول بالبريد") }

            // Password reset
            TextButton(onClick = {
                if (!emailLooksValid) { error = "اكتب بريدك الصحيح أولًا"; return@TextButton }
                busy = true; error = ""; info = ""
                scope.launch { sendReset(email, { info = it }, { error = it }, { busy = it }) }
            }) { Text("نسيت كلمة المرور؟ أرسل إعادة التعيين", color = Dim) }

            // This switches the form to sign-up mode; no network call happens until the create
            // button passes its checks.
            TextButton(onClick = { signup = true; error = ""; info = "" }) {
                Text("ليس لديك حساب؟ سجّل الآن", color = Dim)
            }
        } else {
            // Create-account flow
            Button(onClick = {
                error = ""; info = ""
                // التحقق المحلي أولًا (قبل أي نداء للشبكة)
                if (name.trim().length < 2) { error = "اكتب اسمك (حرفان على الأقل)."; return@Button }
                if (!emailLooksValid) { error = "اكتب بريدًا إلكترونيًا صحيحًا."; return@Button }
                if (pass.length < 6) { error = "كلمة المرور قصيرة. استخدم 6 أحرف على الأقل."; return@Button }
                if (pass != confirm) { error = "كلمتا المرور غير متطابقتين."; return@Button }
                busy = true
                scope.launch {
                    // This is reached only after the checks for name, email, length and match pass
                    // in that order. For example, name "A" with pass "123" shows only the name
                    // error, and busy is never set.
                    createAccount(ctx, ok, email, pass, name, signup, confirm, { info = it }, { error = it }, { busy = it })
                }
            }, modifier = Modifier.fillMaxWidth(), enabled = !busy) { Text("إنشاء الحساب وتفعيل التجربة") }

            // This returns to sign-in mode with the same email and password still filled in.
            TextButton(onClick = { signup = false; error = ""; info = "" }) {
                Text("لديّ حساب بالفعل — دخول", color = Dim)
            }
        }
    }
}
