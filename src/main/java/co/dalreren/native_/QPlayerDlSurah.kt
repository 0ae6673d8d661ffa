/*
 * Downloads one surah's ayahs in order for a reciter on the IO dispatcher, publishing progress and
 * returning false on a stop or a failed fetch.
 */
package co.dalreren.native_

import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun QPlayer.dlSurah(info: SurahInfo, r: Reciter, stop: () -> Boolean): Boolean = withContext(Dispatchers.IO) {
    // Load the surah text and pre-fetch its timing segments; segment failures are ignored.
    loadText(info.number)
    SEG_IDS[r.folder]?.let { try { ensureSegs(it, info.number) } catch (e: Exception) { } }
    var ok = true
    for (a in 1..info.count) {
        // Breaks at the first stop request or failed fetch, so later ayahs are not tried.
        if (stop() || !fetchAyah(r, info.number, a)) { ok = false; break }
        if (r == reciter) {
            // Counts this surah's .mp3 files by their three-digit prefix; for surah 2, names start
            // with 002. If the listing is null, it falls back to a.
            have[info.number] = local(r, info.number, 1).parentFile
                ?.listFiles { f -> f.name.startsWith("%03d".format(Locale.US, info.number)) && f.name.endsWith(".mp3") }?.size ?: a
        }
        // Progress is a fraction: ayah 3 of 7 gives about 0.43.
        dl[info.number] = a.toFloat() / info.count
    }
    ok
}
