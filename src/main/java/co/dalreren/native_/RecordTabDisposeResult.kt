package co.dalreren.native_

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import android.media.MediaPlayer

/**
 * Disposes the RecordTab surface: releases the playback MediaPlayer and stops
 * the recorder if a recording is in progress.
 */
internal class RecordTabDisposeResult(
    private val rec: Recorder,
    private val playerState: MutableState<MediaPlayer?>,
    private val phaseState: MutableState<Int>,
) : DisposableEffectResult {
    override fun dispose() {
        // Release errors are swallowed so the recorder below is still stopped.
        try { playerState.value?.release() } catch (_: Exception) {}
        // Phase 1 is recording; the bytes returned by stop() are dropped.
        if (phaseState.value == 1) { try { rec.stop() } catch (_: Exception) {} }
    }
}
