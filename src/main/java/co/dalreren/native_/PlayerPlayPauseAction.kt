/*
 * Toggles playback. Pausing clears state.playing. Resuming calls state.playAt on the current index
 * when dur or pos is not positive; otherwise it starts the player, reapplies state.speed and sets
 * playing.
 */
package co.dalreren.native_

import android.media.PlaybackParams

internal class PlayerPlayPauseAction(
    private val state: StudioState,
    private val player: Pl,
) : () -> Unit {
    override fun invoke() {
        if (state.playing) {
            try { player.pause() } catch (_: Exception) {}; state.playing = false
        } else {
            if (state.dur <= 0 || state.pos <= 0) {
                state.playAt(player, state.current)
                return
            }
            try { player.start(); player.playbackParams = PlaybackParams().setSpeed(state.speed) } catch (_: Exception) {}; state.playing = true
        }
    }
}
