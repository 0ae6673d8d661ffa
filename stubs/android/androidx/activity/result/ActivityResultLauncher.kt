package androidx.activity.result

import androidx.activity.result.contract.ActivityResultContract

/** Stand-in for androidx.activity's ActivityResultLauncher (Google Maven only): start a request with [launch]. */
abstract class ActivityResultLauncher<I> {
    abstract val contract: ActivityResultContract<I, *>

    abstract fun launch(input: I)

    /** After this no result is delivered and [launch] throws IllegalStateException. */
    abstract fun unregister()
}
