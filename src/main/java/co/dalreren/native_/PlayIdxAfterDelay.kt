package co.dalreren.native_

import kotlinx.coroutines.delay

// Stale-wake guard: a pending advance must not fire into a session we already left.
internal suspend fun playIdxAfterDelay(g: Int, k: Int) { delay(700); if (g == QPlayer.gen) QPlayer.playIdx(k) }
