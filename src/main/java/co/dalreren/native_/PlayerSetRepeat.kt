/*
 * Callback that writes its fixed key string into state.repeat.
 */
package co.dalreren.native_

internal class PlayerSetRepeat(
    private val state: StudioState,
    private val key: String,
) : () -> Unit {
    override fun invoke() {
        state.repeat = key
    }
}
