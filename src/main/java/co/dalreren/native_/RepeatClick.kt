/*
 * Advances repeat mode one step, wrapping from 2 back to 0.
 */
package co.dalreren.native_

internal class RepeatClick(private val player: QPlayer) {
    operator fun invoke() {
        player.repeat = (player.repeat + 1) % 3
    }
}
