/*
 * Steps playback speed through four presets; an unlisted speed restarts at 0.75.
 */
package co.dalreren.native_

internal class SpeedClick(private val player: QPlayer) {
    operator fun invoke() {
        val opts = listOf(0.75f, 1.0f, 1.25f, 1.5f)
        val i = (opts.indexOf(player.speed) + 1) % opts.size
        player.setSpeedTo(opts[i])
    }
}
