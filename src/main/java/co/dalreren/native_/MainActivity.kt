/*
 * Draws a scrollable sign-in and sign-up form in Compose and keeps every field, the mode flag, the
 * messages and the busy flag as remembered local state. Buttons check the input locally, then
 * launch signIn, sendReset or createAccount on a coroutine scope bound to this composition. They
 * hand over the field values plus lambdas that write back into error, info and busy, and those
 * lambdas are the only shown way busy is cleared. The ok callback is passed through unchanged and
 * never called here.
 */
package co.dalreren.native_

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.util.Patterns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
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
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import org.json.JSONObject
import android.media.MediaPlayer
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.ui.graphics.graphicsLayer

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // نص آخر انقطاع يُحفظ ليعرضه Root مرة واحدة في التشغيل التالي
        val prev = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            getSharedPreferences("crash", MODE_PRIVATE).edit().putString("last", Log.getStackTraceString(e)).commit()
            prev?.uncaughtException(t, e)
        }
        DiskCache.init(this)
        QPlayer.init(this)
        svc = this
        // نص آية اليوم للأيام السبعة القادمة يُحفظ مسبقًا عند فتح التطبيق
        if (Notif.on(this, "daily")) Thread { Notif.prefetch(applicationContext) }.start()
        setContent {
            // سمة داكنة بألوان التطبيق: نص فاتح على الخلفية والبطاقات، والذهبي للأزرار
            MaterialTheme(colorScheme = darkColorScheme(primary = Gold, onPrimary = Bg, background = Bg, surface = Card)) {
                Surface(color = Bg, content = MainActivityLabels.rootContent)
            }
        }
    }

    // نتيجة طلب الحذف من النظام (Android 11+) تُسلَّم إلى مكتبة الفيديوهات على الخيط الرئيسي
    var pendingDelete: ((Boolean) -> Unit)? = null
    val main = android.os.Handler(android.os.Looper.getMainLooper())

    @Deprecated("startIntentSenderForResult's result")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: android.content.Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == DELETE_REQUEST) pendingDelete?.invoke(resultCode == RESULT_OK).also { pendingDelete = null }
    }
}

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

// ---- الدخول والتسجيل عبر Api: الأخطاء تمر بـ arAuthErr، وbusy يُمسح في كل مسار ----
suspend fun signIn(ctx: Context, ok: () -> Unit, email: String, pass: String, onError: (String) -> Unit, setBusy: (Boolean) -> Unit) {
    try { Api.login(email.trim(), pass, ctx); ok() }
    catch (e: Exception) { onError(arAuthErr(e.message)) }
    finally { setBusy(false) }
}

suspend fun sendReset(email: String, onInfo: (String) -> Unit, onError: (String) -> Unit, setBusy: (Boolean) -> Unit) {
    try { Api.resetPassword(email.trim()); onInfo("أرسلنا رابط إعادة تعيين كلمة المرور إلى بريدك.") }
    catch (e: Exception) { onError(arAuthErr(e.message)) }
    finally { setBusy(false) }
}

/** الاسم يُحفظ في الملف الشخصي عند التسجيل، والتجربة يمنحها الخادم للحساب الجديد. */
suspend fun createAccount(
    ctx: Context, ok: () -> Unit, email: String, pass: String, name: String, signup: Boolean, confirm: String,
    onInfo: (String) -> Unit, onError: (String) -> Unit, setBusy: (Boolean) -> Unit,
) {
    try { Api.signUp(email.trim(), pass, name.trim(), ctx); onInfo("تم إنشاء الحساب."); ok() }
    catch (e: Exception) { onError(arAuthErr(e.message)) }
    finally { setBusy(false) }
}

/*
 * Loads the surah list once from the alquran.cloud surah endpoint, keeps it in Compose state as
 * (number, name, ayah count) triples, and shows it as a tappable list. Once a surah is selected,
 * Verses is shown in place of the list until its callback clears the selection. The small helpers
 * only read or assign a MutableState value.
 */
/**
 * These accessors only read or assign state.value; assigning makes any composable that read the
 * state recompose.
 */
private fun accountJson(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun accountString(state: MutableState<String?>): String? = state.value
private fun accountBoolean(state: MutableState<Boolean>): Boolean = state.value
private fun setAccountBoolean1(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun accountFlag(state: MutableState<Boolean>): Boolean = state.value
internal fun setAccountFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun accountInt(state: MutableState<Int>): Int = state.value
private fun setAccountInt(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun accountLong(state: MutableState<Long>): Long = state.value
internal fun setAccountLong(state: MutableState<Long>, value: Long) {
    state.value = value
}

@Composable
fun Quran() {
    // Each triple holds (surah number, name, ayah count); the list stays empty until the fetch
    // succeeds.
    val surahs = remember { mutableStateOf<List<Triple<Int, String, Int>>>(emptyList()) }
    val selected = remember { mutableStateOf<Triple<Int, String, Int>?>(null) }
    // Keyed on Unit, so the fetch runs once when the composable enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        surahs.value = try {
            val j = JSONObject(Api.ext("https://api.alquran.cloud/v1/surah")).getJSONArray("data")
            (0 until j.length()).map { val o = j.getJSONObject(it); Triple(o.getInt("number"), o.getString("name"), o.getInt("numberOfAyahs")) }
        } catch (e: Exception) { return@LaunchedEffect }
    }
    val sel = quranSelection(selected)
    // While a surah is selected, only its verses are drawn; the callback sets the selection to
    // null, which brings the list back.
    if (sel != null) { Verses(sel) { setQuranSelection(selected, null) }; return }
    val list = quranSurahs(surahs)
    LazyColumn(Modifier.fillMaxSize().padding(12.dp)) {
        // For example, surah 1 with 7 ayahs and name N is shown as "1. N (7)".
        items(list) { surah ->
            // Tapping a surah opens its verses
            Text(
                "${surah.first}. ${surah.second} (${surah.third})",
                Modifier.fillMaxWidth().clickable { setQuranSelection(selected, surah) }.padding(8.dp)
            )
        }
    }
}

private fun quranSurahs(state: MutableState<List<Triple<Int, String, Int>>>): List<Triple<Int, String, Int>> = state.value
private fun quranSelection(state: MutableState<Triple<Int, String, Int>?>): Triple<Int, String, Int>? = state.value
private fun setQuranSelection(state: MutableState<Triple<Int, String, Int>?>, s: Triple<Int, String, Int>?) {
    state.value = s
}

/*
 * Composable screen for one surah's verses. When it enters composition, and again whenever s
 * changes, it loads verse numbers and text from the alquran.cloud API and lists them under a
 * header with a back button, the title and a reciter menu. A single MediaPlayer is kept across
 * recompositions and released when the screen leaves. Each verse's button plays that verse with the
 * chosen reciter and marks it, or stops the marked one.
 */
@Composable
fun Verses(s: Triple<Int, String, Int>, back: () -> Unit) {
    // Pairs of numberInSurah and text, kept in response order. The list stays empty until a fetch
    // succeeds.
    var ayahs by remember { mutableStateOf<List<Pair<Int, String>>>(emptyList()) }
    // Starts at the first entry of reciters, so that list must not be empty.
    val reciterState = remember { mutableStateOf(reciters[0]) }
    var reciter by reciterState
    var menu by remember { mutableStateOf(false) }
    // -1 means no verse is marked. Otherwise it holds that verse's numberInSurah.
    val playingState = remember { mutableStateOf(-1) }
    var playing by playingState
    val player = remember { MediaPlayer() }
    // runCatching swallows any exception thrown by release during disposal.
    DisposableEffect(Unit) { onDispose { runCatching { player.release() } } }
    // Keyed on s, so a new triple cancels and restarts the load. The old list stays visible until
    // the new one is assigned.
    LaunchedEffect(s) {
        try {
            // s.first fills the path, so 2 requests surah/2/quran-uthmani.
            val j = JSONObject(Api.ext("https://api.alquran.cloud/v1/surah/${s.first}/quran-uthmani"))
            val arr = j.getJSONObject("data").getJSONArray("ayahs")
            ayahs = (0 until arr.length()).map { i -> val a = arr.getJSONObject(i); a.getInt("numberInSurah") to a.getString("text") }
        } catch (e: Exception) {
            // a failed load leaves the list empty
        }
    }
    Column(Modifier.fillMaxSize().padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = back) { Icon(Icons.Default.ArrowBack, null); Text("Surahs") }
            // weight(1f) gives the title all the width between the two buttons.
            Text(s.second, color = Gold, fontSize = 22.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            Box {
                TextButton(onClick = { menu = true }) { Text(reciter.second) }
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    reciters.forEach { r -> DropdownMenuItem(text = { Text(r.second) }, onClick = { reciter = r; menu = false }) }
                }
            }
        }
        LazyColumn {
            items(ayahs) { a ->
                Row(Modifier.padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Tapping the marked verse sets playing back to -1, while tapping another
                    // verse moves the mark there. The reset runs in both cases.
                    TextButton(onClick = {
                        player.reset()
                        if (playing == a.first) playing = -1 else playVerse(player, s, reciterState, playingState, a.first)
                    }) { Text(if (playing == a.first) "■" else "▶") }
                    Text(a.second, modifier = Modifier.weight(1f), textAlign = TextAlign.End)
                }
            }
        }
    }
}

/*
 * Small functions read or replace the value of Compose state holders, one per screen field. The
 * only one with real logic is playVerse, which builds a recording URL from the reciter state, a
 * surah number and a verse number, then plays it through a MediaPlayer the caller supplies.
 * Playback and the shared playing-index state stay linked: the index is set when preparation
 * starts and reset to -1 by the completion listener.
 */
// Top-level state readers and writers used by the Verses, Root, Login, Home, Account and
// Quran screens, along with the routine that plays a verse recording.

// ────────────────────────────────────────────────────────────
//  Verses Screen
// ────────────────────────────────────────────────────────────
private fun readVerseList(state: MutableState<List<Pair<Int, String>>>):
    List<Pair<Int, String>> = state.value

/**
 * playVerse uses the first element of this pair as the reciter folder in the recording URL.
 */
private fun readVerseReciter(state: MutableState<Pair<String, String>>):
    Pair<String, String> = state.value

private fun readVersesFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeVersesFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

// Index of the verse currently playing, or -1 when nothing plays
fun readPlayingIndex(state: MutableState<Int>): Int = state.value

private fun writePlayingIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

fun playVerse(
    player: MediaPlayer,
    triple: Triple<Int, String, Int>,
    reciterState: MutableState<Pair<String, String>>,
    playingState: MutableState<Int>,
    i: Int,
) {
    // Any exception from these steps is dropped; if it comes before the final write, the playing
    // index keeps its previous value.
    try {
        // Reset returns the player to its idle state, which setDataSource needs when the same
        // player already holds an earlier recording.
        player.reset()
        val sNum = triple.first
        val rec = readVerseReciter(reciterState).first
        // Recording path: reciter folder, then 3-digit surah and 3-digit verse numbers
        val url = String.format(
            java.util.Locale.US, "https://everyayah.com/data/" + rec + "/%03d%03d.mp3", sNum, i,
        )
        player.setDataSource(url)
        // prepareAsync returns at once, so playback starts here only after preparation finishes.
        player.setOnPreparedListener { p ->
            p.start()
        }
        // Runs when the recording ends and clears the playing index, so no verse shows as active.
        player.setOnCompletionListener {
            writePlayingIndex(playingState, -1)
        }
        player.prepareAsync()
        // The stored index is the same i used as the verse number in the URL, and it is written
        // before playback actually begins.
        writePlayingIndex(playingState, i)
    } catch (_: Exception) { }
}

fun writeRootText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeSplashCfg(state: MutableState<SplashCfg>, cfg: SplashCfg) {
    state.value = cfg
}

private fun readRootProgress(state: State<Float>): Float = state.value

private fun writeLoginField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeLoginField2(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeLoginField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeLoginField4(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeLoginField5(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeLoginField6(state: MutableState<String>, s: String) {
    state.value = s
}

// ────────────────────────────────────────────────────────────
//  HOME SCREEN
// ────────────────────────────────────────────────────────────
private fun writeHomeJson(state: MutableState<JSONObject>, json: JSONObject) {
    state.value = json
}

private fun writeHomePairs(
    state: MutableState<List<Pair<String, JSONObject>>>,
    list: List<Pair<String, JSONObject>>,
) {
    state.value = list
}

/**
 * Null is stored as given, since both home integer states are nullable.
 */
private fun writeHomeInt1(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun writeHomeInt2(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun writeHomeStringPairs(
    state: MutableState<List<Pair<String, String>>>,
    list: List<Pair<String, String>>,
) {
    state.value = list
}

private fun writeHomePlanInfos(state: MutableState<List<PlanInfo>>, list: List<PlanInfo>) {
    state.value = list
}

private fun writeHomeText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeHomeText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeHomeTriple(
    state: MutableState<Triple<String, String, Int>>,
    triple: Triple<String, String, Int>,
) {
    state.value = triple
}

/**
 * The progress readers take a read-only State, so they can only observe the value and never set
 * it.
 */
private fun readHomeProgress1(state: State<Float>): Float = state.value

private fun readHomeProgress2(state: State<Float>): Float = state.value

// ────────────────────────────────────────────────────────────
//  ACCOUNT SCREEN
// ────────────────────────────────────────────────────────────
private fun writeAccountJson(state: MutableState<JSONObject>, json: JSONObject) {
    state.value = json
}

private fun writeAccountText(state: MutableState<String>, s: String) {
    state.value = s
}

// ────────────────────────────────────────────────────────────
//  QURAN SURAHS SCREEN
// ────────────────────────────────────────────────────────────
private fun writeQuranTriples(
    state: MutableState<List<Triple<Int, String, Int>>>,
    list: List<Triple<Int, String, Int>>,
) {
    state.value = list
}

/**
 * playVerse reads its surah number from the first element of a triple of this shape.
 */
fun writeQuranTriple(state: MutableState<Triple<Int, String, Int>>, triple: Triple<Int, String, Int>) {
    state.value = triple
}

private fun writeVerseList(state: MutableState<List<Pair<Int, String>>>, list: List<Pair<Int, String>>) {
    state.value = list
}

/**
 * The URL is built when playVerse is called, so a new pair changes only the next recording, not
 * one already playing.
 */
fun writeVerseReciter(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}

/*
 * Builds the home screen as one scrolling column. Two effects fetch data into local Compose state,
 * and each card recomposes as its piece arrives. The first effect is keyed on Api.uid, so it
 * reruns when the signed-in user changes and does nothing while nobody is signed in. The second
 * runs once for data that does not depend on the user. Every fetch has its own try block, so a
 * failed request leaves only its own value empty or null and the other fetches still run.
 */
@Composable
fun Home(openStudio: () -> Unit, go: (Int) -> Unit = {}) {
    val quotaJ = remember { mutableStateOf<org.json.JSONObject?>(null) }
    var recent by remember { mutableStateOf(listOf<Pair<String, org.json.JSONObject?>>()) }
    // The counts stay null until loaded or when loading fails, so the stats card can tell an
    // unknown count from a real zero.
    val projCount = remember { mutableStateOf<Int?>(null) }
    val vidCount = remember { mutableStateOf<Int?>(null) }
    var ann by remember { mutableStateOf(listOf<Pair<String, String>>()) }
    var plans by remember { mutableStateOf(listOf<PlanInfo>()) }
    var planName by remember { mutableStateOf("") }
    var displayName by remember { mutableStateOf<String?>(null) }
    val daily = remember { mutableStateOf<Triple<String, String, Int>?>(null) }
    LaunchedEffect(Api.uid) {
        if (Api.uid == null) return@LaunchedEffect
        try { quotaJ.value = org.json.JSONObject(Api.rpc("get_video_quota")) } catch (_: Exception) {}
        try {
            val p = Api.get("profiles?select=display_name&id=eq.${Api.uid}")
            // Blank names and the literal text "null" become null, so the header never shows them
            // as a name.
            displayName = p.optJSONObject(0)?.optString("display_name")?.takeIf { it.isNotBlank() && it != "null" }
        } catch (_: Exception) {}
        try {
            val arr = Api.get("projects?select=title,settings,updated_at&order=updated_at.desc&limit=50")
            // The query returns at most 50 rows, so this count tops out at 50.
            projCount.value = arr.length()
            // Rows come newest first, so these are the three most recently updated projects; minOf
            // copes with fewer than three, and zero gives an empty list.
            recent = (0 until minOf(3, arr.length())).map {
                val o = arr.getJSONObject(it)
                o.optString("title") to o.optJSONObject("settings")
            }
        } catch (_: Exception) {}
        try {
            val arr = Api.get("saved_videos?select=id&limit=200")
            // Capped at 200 by the query limit.
            vidCount.value = arr.length()
        } catch (_: Exception) {}
    }
    LaunchedEffect(Unit) {
        try {
            val arr = Api.get("announcements?select=title,body&is_active=eq.true&order=created_at.desc&limit=5")
            ann = (0 until arr.length()).map { i -> arr.getJSONObject(i).let { it.optString("title") to it.optString("body") } }
        } catch (_: Exception) {}
        try { plans = loadPlanInfos() } catch (_: Exception) {}
        try { Plan.refresh() } catch (_: Exception) {}
        try {
            planName = org.json.JSONObject(Api.rpc("get_app_settings")).optString("platform_name")
        } catch (_: Exception) {}
        // Ayah of the day — deterministic per day (same day → same ayah on any device)
        try {
            val cal = java.util.Calendar.getInstance()
            // Consecutive days move the index by 37, wrapping modulo 6236, and the +1 keeps it in
            // 1..6236; the day and year come from the device calendar.
            val idx = (cal.get(java.util.Calendar.DAY_OF_YEAR) * 37 + cal.get(java.util.Calendar.YEAR)) % 6236 + 1
            val raw = Api.ext("https://api.alquran.cloud/v1/ayah/$idx/quran-uthmani")
            val a = org.json.JSONObject(raw).getJSONObject("data")
            daily.value = Triple(a.getString("text"), a.getJSONObject("surah").getString("name"), a.getInt("numberInSurah"))
        } catch (_: Exception) {}
    }
    animateFloatAsState(1f, tween(500, easing = FastOutSlowInEasing), label = "enter")
    // Entrance: the whole list fades in and rises once on first composition.
    val shown = remember { mutableStateOf(false) }
    // Flipping the flag after the first composition changes the animation target from 0 to 1, so
    // entrance runs 0→1 over 450 ms instead of starting at 1.
    LaunchedEffect(Unit) { shown.value = true }
    val entrance by animateFloatAsState(if (shown.value) 1f else 0f, tween(450), label = "a1")
    // At entrance = 0.5 the list is half transparent and 20 px below its final place; at 1 it sits still
    // and opaque.
    LazyColumn(
        Modifier.fillMaxSize().padding(16.dp)
            .graphicsLayer { alpha = entrance; translationY = (1f - entrance) * 40f },
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { HomeHeader(displayName) }
        item { HomeStudioButton(openStudio) }
        item { with(HomeStatsRow(quotaJ, projCount, vidCount)) { invoke() } }
        // The banner shows only while signed out.
        if (Api.uid == null) item { SpreadBanner() }
        item { with(HomeStudioCard(openStudio, daily)) { invoke() } }
        item { HomeNavCard(openStudio, go) }
        item { HomeCommands() }
        if (recent.isNotEmpty()) {
            item { HomeSectionTitle("RECENT PROJECTS") }
            items(recent) { RecentRow(it.first, it.second, openStudio) }
        }
        item { HomeMoreTitle() }
        item { SocialRow() }
        item { HomeContactIcons() }
        // The fallback card appears whenever there are no announcements, whether none are active
        // or the fetch failed.
        if (ann.isEmpty()) item { CloudCard() }
        items(ann) { AnnouncementRow(it) }
        item { HomeMyPlanTitle() }
        // The plans card is skipped when loadPlanInfos failed or returned nothing.
        if (plans.isNotEmpty()) item { PlanCards(plans) }
        item { HomeLibraryRow() }
        item { HomeNamesTitle() }
    }
}
