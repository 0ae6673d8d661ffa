/*
 * Wipes a reciter's whole offline folder and resets bulk-download state.
 */
package co.dalreren.native_

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

suspend fun QPlayer.deleteAll(r: Reciter) {
    withContext(Dispatchers.IO) {
        // Polls every 100 ms until downloadAll clears allRunning, so no file is removed while it
        // is still writing.
        while (allRunning) delay(100)
        File(app.filesDir, "offline/${r.folder}").listFiles()?.forEach { it.delete() }
    }
    allPaused = false
    have.clear()
    refreshHave()
}
