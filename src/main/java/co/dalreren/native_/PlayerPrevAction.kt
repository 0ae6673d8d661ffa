/*
 * Calls state.playAt with the player and the index before state.current.
 */
package co.dalreren.native_

internal class PlayerPrevAction(
    private val state: StudioState,
    private val player: Pl,
) : () -> Unit {
    override fun invoke() {
        state.playAt(player, state.current - 1)
    }
}
