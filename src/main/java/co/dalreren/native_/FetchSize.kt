/*
 * Gets a remote audio file's byte size from a HEAD request, with a shared semaphore capping how
 * many requests run at once.
 */
package co.dalreren.native_

import kotlinx.coroutines.sync.Semaphore

import okhttp3.Request

private suspend fun fetchSize(sem: Semaphore, r: Reciter, s: Int, n: Int): Long {
    sem.acquire()
    try {
        // A network failure, a missing header or a non-numeric Content-Length all give 0.
        return try {
            Api.http.newCall(Request.Builder().url(QPlayer.url(r, s, n)).head().build()).execute().use {
                (it.header("Content-Length")?.toLongOrNull()) ?: 0L
            }
        } catch (_: Exception) { 0L }
    } finally { sem.release() }
}
