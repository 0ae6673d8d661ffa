/*
 * Downloads each incomplete surah in order and stops at the first failure or stop request.
 */
package co.dalreren.native_

suspend fun QPlayer.downloadAll(r: Reciter) {
    var activeRun = true
    for (info in surahs) {
        if (allStop) { activeRun = false; break }
        if ((have[info.number] ?: 0) >= info.count) continue
        dl[info.number] = 0f
        val ok = dlSurah(info, r) { allStop }
        dl.remove(info.number)
        if (!ok) { activeRun = false; break }
    }
    // Clearing allRunning also ends deleteAll's wait loop.
    allRunning = false
    allPaused = !activeRun
    refreshHave()
    if (activeRun) FeedbackPrompt.trigger("التحميل بدون إنترنت")
    // A stop leaves allPaused set with no error; only a failed fetch shows the resume message.
    if (!activeRun && !allStop) {
        err = "انقطع تحميل المصحف. اضغط استئناف عند توفر الإنترنت."
        allPaused = true
    }
}
