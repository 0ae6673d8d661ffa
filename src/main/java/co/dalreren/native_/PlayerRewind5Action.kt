/*
 * Seeks back 5000 ms, clamped at 0, and ignores any exception.
 */
package co.dalreren.native_

internal class PlayerRewind5Action(private val player: Pl) : () -> Unit {
    override fun invoke() {
        try { player.seekTo(maxOf(0, player.currentPosition - 5000)) } catch (_: Exception) {}
    }
}
