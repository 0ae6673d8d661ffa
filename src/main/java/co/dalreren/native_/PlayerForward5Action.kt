/*
 * Seeks forward 5000 ms, capped at player.duration, and ignores any exception.
 */
package co.dalreren.native_

internal class PlayerForward5Action(private val player: Pl) : () -> Unit {
    override fun invoke() {
        try { player.seekTo(minOf(player.duration, player.currentPosition + 5000)) } catch (_: Exception) {}
    }
}
