/*
 * Counts a reciter's non-empty offline .mp3 files on the IO dispatcher, keyed by the number in the
 * first three characters of the name, so "001a.mp3" adds to key 1.
 */
package co.dalreren.native_

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun refreshHave(r: Reciter) {
    val m = withContext(Dispatchers.IO) {
        val dir = File(QPlayer.app.filesDir, "offline/" + r.folder); val out = HashMap<Int,Int>()
        dir.listFiles()?.forEach { f ->
            if (f.name.endsWith(".mp3") && f.length() > 0) { f.name.take(3).toIntOrNull()?.let { s -> out[s] = (out[s] ?: 0) + 1 } }
        }
        out
    }
    // The results are dropped if the selected reciter changed during the scan.
    if (r == QPlayer.reciter) { QPlayer.have.clear(); QPlayer.have.putAll(m) }
}
