/*
 * Stores the new volume in state.volume, then passes it twice to player.setVolume, ignoring
 * exceptions.
 */
package co.dalreren.native_

internal class PlayerVolumeChange(
    private val state: StudioState,
    private val player: Pl,
) : (Float) -> Unit {
    override fun invoke(f: Float) {
        state.volume = f
        try { player.setVolume(f, f) } catch (_: Exception) {}
    }
}
