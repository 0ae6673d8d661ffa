package androidx.activity.result.contract

import android.content.Context
import android.content.Intent

/**
 * Stand-in for androidx.activity's ActivityResultContract (Google Maven only): the base shape a
 * contract has, so more contracts can be added beside ActivityResultContracts.RequestPermission.
 *
 * A contract says which Intent would ask the system or another app for [O] ([createIntent]), how to
 * read the answer ([parseResult]), and may answer at once without any UI ([getSynchronousResult]).
 * The stand-in launcher (androidx.activity.compose.rememberLauncherForActivityResult) has no UI to
 * show: it uses the synchronous answer when there is one, otherwise parseResult(RESULT_CANCELED, null).
 */
abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    open fun getSynchronousResult(context: Context, input: I): SynchronousResult<O>? = null

    /** An answer known without starting anything. */
    class SynchronousResult<T>(val value: T)
}
