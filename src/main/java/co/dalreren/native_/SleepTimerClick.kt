/*
 * Each click cycles the sleep deadline through off, 15, 30 and 60 minutes, chosen by the time
 * left; 0 means off.
 */
package co.dalreren.native_

internal class SleepTimerClick(private val player: QPlayer) {
    operator fun invoke() {
        val now = System.currentTimeMillis()
        val remainingMs = if (player.sleepAt == 0L) 15 else if (player.sleepAt - now > 40 * 60_000L) 0 else if (player.sleepAt - now > 20 * 60_000L) 60 else 30
        player.sleepAt = if (remainingMs == 0) 0 else now + remainingMs * 60_000L
    }
}
