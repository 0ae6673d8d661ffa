/*
 * Opens the surah in QPlayer, passing only the pair's second value and ignoring the first.
 */
package co.dalreren.native_

suspend fun openSurah(surah: SurahInfo, pair: Pair<Int, Int>) {
    QPlayer.open(surah, pair.second)
}
