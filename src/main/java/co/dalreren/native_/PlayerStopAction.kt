/*
 * Callback that hands the player to state.stop.
 */
package co.dalreren.native_

internal class PlayerStopAction(
    private val state: StudioState,
    private val player: Pl,
) : () -> Unit {
    override fun invoke() {
        state.stop(player)
    }
}
