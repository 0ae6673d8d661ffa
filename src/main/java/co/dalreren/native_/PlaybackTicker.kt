/*
 * Every 100 ms, copies the player's position and duration into QPlayer while playing, and pauses
 * once the sleep deadline has passed.
 */
package co.dalreren.native_

import kotlinx.coroutines.delay

internal suspend fun playbackTicker() {
    while (true) {
        delay(100)
        try {
            val m = QPlayer.mp
            if (m != null && QPlayer.playing) {
                QPlayer.posMs = m.currentPosition
                QPlayer.durMs = m.duration.coerceAtLeast(0)
            }
        } catch (_: Exception) {
        }
        if (QPlayer.sleepAt > 0 && System.currentTimeMillis() >= QPlayer.sleepAt) {
            // Clearing sleepAt first means the sleep timer fires only once.
            QPlayer.sleepAt = 0; QPlayer.pause()
        }
    }
}
