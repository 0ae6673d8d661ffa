/*
 * Deletes the video through the content resolver, calls Lib.forget for its URI, removes it from
 * the shown list by URI and calls onChanged; any exception becomes a user message instead.
 */
package co.dalreren.native_

import android.content.Context
import androidx.compose.runtime.MutableState

internal class DeleteVideoAction(
    private val ctx: Context,
    private val video: LibVideo,
    private val onChanged: () -> Unit,
    private val itemsState: MutableState<List<LibVideo>>,
    private val msgState: MutableState<String>,
    private val pendingDeleteState: MutableState<LibVideo?>,
) : () -> Unit {
    override fun invoke() {
        try {
            ctx.contentResolver.delete(video.uri, null, null)
            Lib.forget(ctx, video.uri)
            val items = itemsState.value
            itemsState.value = items.filter { it.uri != video.uri }
            onChanged()
        } catch (e: Exception) {
            msgState.value = "تعذر الحذف: ${e.message}"
        }
        // Runs after both success and failure, so the pending delete is always cleared.
        pendingDeleteState.value = null
    }
}
