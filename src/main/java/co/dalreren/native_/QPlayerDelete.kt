/*
 * Deletes each ayah file of one surah for a reciter on the IO dispatcher, then calls refreshHave.
 */
package co.dalreren.native_

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ============ DOWNLOAD / DELETE ============
suspend fun QPlayer.delete(info: SurahInfo, r: Reciter) {
    withContext(Dispatchers.IO) {
        for (a in 1..info.count) local(r, info.number, a).delete()
    }
    refreshHave()
}
