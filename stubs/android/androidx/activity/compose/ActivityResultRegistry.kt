@file:JvmName("ActivityResultRegistryKt")
package androidx.activity.compose

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext

/**
 * Stand-in for androidx.activity.compose's rememberLauncherForActivityResult and
 * ManagedActivityResultLauncher (Google Maven only).
 *
 * No system UI exists here (no permission dialog, no other app to start), so [launch] answers at once:
 * the contract's synchronous result when it has one (RequestPermission: already granted -> true),
 * else the answer the host gave through [ActivityResultHost] (e.g. the file a user picks in the system
 * picker), otherwise contract.parseResult(RESULT_CANCELED, null), i.e. the user dismissed the UI
 * (RequestPermission -> false). A permission is therefore granted exactly when the app holds it right
 * now (Robolectric: ShadowApplication.grantPermissions). The result reaches onResult later on the main
 * thread (posted to the main looper, as Android delivers results), with the latest onResult, and not
 * after the launcher left the composition.
 */
class ManagedActivityResultLauncher<I, O> internal constructor(
    private val context: Context,
    private val currentContract: State<ActivityResultContract<I, O>>,
    private val currentOnResult: State<(O) -> Unit>,
) : ActivityResultLauncher<I>() {
    private val main = Handler(Looper.getMainLooper())
    private var registered = true

    override val contract: ActivityResultContract<I, O> get() = currentContract.value

    override fun launch(input: I) {
        check(registered) { "Launcher has not been initialized or was unregistered" }
        val c = contract
        val sync = c.getSynchronousResult(context, input)
        val answer = if (sync != null) null else ActivityResultHost.answer?.invoke(c.createIntent(context, input))
        val result = when {
            sync != null -> sync.value
            answer != null -> c.parseResult(answer.first, answer.second)
            else -> c.parseResult(Activity.RESULT_CANCELED, null)
        }
        main.post { if (registered) currentOnResult.value(result) }
    }

    override fun unregister() {
        registered = false
    }
}

/** What the system or another app answers a started request with (result code, data); null: no answer (dismissed). Set by the host. */
object ActivityResultHost {
    @JvmStatic
    var answer: ((Intent) -> Pair<Int, Intent?>?)? = null
}

/** A launcher for [contract], remembered across recompositions; [onResult] gets each answer on the main thread. */
@Composable
fun <I, O> rememberLauncherForActivityResult(
    contract: ActivityResultContract<I, O>,
    onResult: (O) -> Unit,
): ManagedActivityResultLauncher<I, O> {
    val context = LocalContext.current
    val currentContract = rememberUpdatedState(contract)
    val currentOnResult = rememberUpdatedState(onResult)
    val launcher = remember(context) { ManagedActivityResultLauncher(context, currentContract, currentOnResult) }
    DisposableEffect(launcher) { onDispose { launcher.unregister() } }
    return launcher
}
