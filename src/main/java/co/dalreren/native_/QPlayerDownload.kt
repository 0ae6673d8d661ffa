/*
 * Downloads one surah that can be cancelled, clears its flags, then reports success or an
 * interruption error.
 */
package co.dalreren.native_

suspend fun QPlayer.download(info: SurahInfo, r: Reciter) {
    val ok = dlSurah(info, r) { cancelDl.contains(info.number) }
    // Read before the removal below, so a cancel is not reported as a failure.
    val cancelled = cancelDl.contains(info.number)
    dl.remove(info.number); cancelDl.remove(info.number)
    refreshHave()
    if (ok && !cancelled) FeedbackPrompt.trigger("التحميل بدون إنترنت")
    if (!ok && !cancelled) err = "انقطع تحميل سورة ${info.name}. أعد المحاولة وسيكمل من حيث توقف."
}
