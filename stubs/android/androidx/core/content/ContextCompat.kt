package androidx.core.content

import android.content.Context
import android.os.Process

/** Stand-in for androidx.core's ContextCompat (Google Maven only): the part the app calls. */
object ContextCompat {
    /** PERMISSION_GRANTED or PERMISSION_DENIED for this process (Robolectric: ShadowApplication's grants). */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int =
        context.checkPermission(permission, Process.myPid(), Process.myUid())
}
