@file:JvmName("AndroidView_androidKt")
package androidx.compose.ui.viewinterop

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateObserver
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import java.util.WeakHashMap
import kotlin.math.roundToInt

/**
 * Stand-in for Compose Android's AndroidView (absent from Compose desktop).
 *
 * - [factory] makes the android View once, with LocalContext; [update] runs after the first
 *   composition, after each recomposition, and again whenever a snapshot state it read changes.
 * - The view takes part in layout like a child: it is measured with the composable's constraints
 *   (View.measure) and then measured/laid out to exactly the composable's pixel size and root
 *   position once placed, so width/height, onSizeChanged and layout listeners see real values.
 * - While in the composition the view is a child of a FrameLayout added to the activity's content
 *   (Activity.addContentView), so it is attached to the activity's window once that is visible:
 *   onAttachedToWindow, View.post and ViewTreeObserver work; leaving the composition removes it
 *   (onDetachedFromWindow). With no Activity behind LocalContext it stays unattached (posts wait).
 * - It does NOT draw: the Compose scene shows nothing where the view is, and pointer input is not
 *   passed to it. (A TextureView gets no SurfaceTexture here, so its onSurfaceTextureAvailable never
 *   runs; a VideoView's surface is never created, so it does not prepare or play.)
 */
@Composable
fun <T : View> AndroidView(
    factory: (Context) -> T,
    modifier: Modifier = Modifier,
    update: (T) -> Unit = NoOpUpdate,
) {
    val context = LocalContext.current
    val holder = remember { AndroidViewHolder(factory(context), context) }
    DisposableEffect(holder) {
        holder.attach()
        onDispose { holder.detach() }
    }
    SideEffect {
        holder.update = update
        holder.runUpdate()
    }
    Layout(modifier = modifier.onGloballyPositioned { holder.place(it) }, measurePolicy = holder.measurePolicy)
}

/** The default [update]: nothing. */
val NoOpUpdate: View.() -> Unit = {}

private class AndroidViewHolder<T : View>(val view: T, private val context: Context) {
    var update: (T) -> Unit = {}
    private val main = Handler(Looper.getMainLooper())
    private val observer = SnapshotStateObserver { change ->
        if (Looper.myLooper() == Looper.getMainLooper()) change() else main.post(change)
    }
    private val onStateChange: (AndroidViewHolder<T>) -> Unit = { if (it.attached) it.runUpdate() }
    private var attached = false

    /** Runs [update], noting the states it reads so that a change to any runs it again. */
    fun runUpdate() {
        observer.observeReads(this, onStateChange) { update(view) }
    }

    fun attach() {
        attached = true
        observer.start()
        val container = activityOf(context)?.let(::containerOf) ?: return
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view, view.layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(0, 0, Gravity.LEFT or Gravity.TOP))
    }

    fun detach() {
        attached = false
        observer.stop()
        observer.clear()
        (view.parent as? ViewGroup)?.removeView(view)
    }

    val measurePolicy = MeasurePolicy { _, c ->
        view.measure(spec(c.minWidth, c.maxWidth), spec(c.minHeight, c.maxHeight))
        layout(view.measuredWidth.coerceIn(c.minWidth, c.maxWidth), view.measuredHeight.coerceIn(c.minHeight, c.maxHeight)) {}
    }

    /** Gives the view the composable's size and root position (also kept in its LayoutParams for the parent's own layout passes). */
    fun place(coords: LayoutCoordinates) {
        val w = coords.size.width
        val h = coords.size.height
        val p = coords.positionInRoot()
        val x = p.x.roundToInt()
        val y = p.y.roundToInt()
        val lp = view.layoutParams as? FrameLayout.LayoutParams
        if (lp == null || lp.width != w || lp.height != h || lp.leftMargin != x || lp.topMargin != y) {
            view.layoutParams = FrameLayout.LayoutParams(w, h, Gravity.LEFT or Gravity.TOP).apply { leftMargin = x; topMargin = y }
        }
        if (view.width != w || view.height != h || view.left != x || view.top != y || view.isLayoutRequested) {
            view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
            view.layout(x, y, x + w, y + h)
        }
    }

    private fun spec(min: Int, max: Int): Int = when {
        min == max -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.EXACTLY)
        max != Constraints.Infinity -> View.MeasureSpec.makeMeasureSpec(max, View.MeasureSpec.AT_MOST)
        else -> View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
    }

    private companion object {
        /** One FrameLayout per activity, over its whole content, holding the AndroidView views. */
        val containers = WeakHashMap<Activity, FrameLayout>()

        fun activityOf(context: Context): Activity? {
            var c: Context? = context
            while (c != null) {
                if (c is Activity) return c
                c = (c as? ContextWrapper)?.baseContext
            }
            return null
        }

        fun containerOf(activity: Activity): FrameLayout {
            containers[activity]?.takeIf { it.parent != null }?.let { return it }
            val f = FrameLayout(activity)
            activity.addContentView(f, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            containers[activity] = f
            return f
        }
    }
}
