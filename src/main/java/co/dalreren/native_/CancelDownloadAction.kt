/*
 * Cancels the QPlayer download keyed by this surah's number when invoked.
 */
package co.dalreren.native_

class CancelDownloadAction(
    private val info: SurahInfo
) : () -> Unit {
    override fun invoke() {
        QPlayer.cancelDownload(info.number)
    }
}
