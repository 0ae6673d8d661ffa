package androidx.compose.ui.window

/**
 * Stand-in for Android's DialogProperties(usePlatformDefaultWidth, decorFitsSystemWindows) (compose-ui for Android,
 * Google Maven only): the offscreen desktop scene has no window decor, so decorFitsSystemWindows has nothing to fit.
 */
fun DialogProperties(usePlatformDefaultWidth: Boolean = true, decorFitsSystemWindows: Boolean) =
    DialogProperties(dismissOnBackPress = true, dismissOnClickOutside = true, usePlatformDefaultWidth = usePlatformDefaultWidth)
