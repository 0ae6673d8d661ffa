package co.dalreren.native_

import android.os.SystemClock
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Updates the preview tick every 50 ms, unless the cine effect is "none" or "kenBurns".
internal suspend fun previewTicker(po: Opts, tick: MutableState<Long>) { if (!(po.cineEffect == "none" || po.cineEffect == "kenBurns")) while (true) { tick.value = SystemClock.elapsedRealtime(); delay(50) } }
