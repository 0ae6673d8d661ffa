package co.dalreren.native_

import android.media.PlaybackParams

internal class PlayerSpeedSetAction(
    private val state: StudioState,
    private val speed: Float,
    private val player: Pl,
) : () -> Unit {
    override fun invoke() {
        // Always stored. It is pushed to the player only while playing; resuming applies it.
        state.speed = speed
        try {
            if (state.playing) player.playbackParams = PlaybackParams().setSpeed(speed)
        } catch (_: Exception) {}
    }
}
