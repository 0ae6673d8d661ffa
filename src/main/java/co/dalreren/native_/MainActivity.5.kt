/*
 * Small functions read or replace the value of Compose state holders, one per screen field. The
 * only one with real logic is playVerse, which builds a recording URL from the reciter state, a
 * surah number and a verse number, then plays it through a MediaPlayer the caller supplies.
 * Playback and the shared playing-index state stay linked: the index is set when preparation
 * starts and reset to -1 by the completion listener.
 */
package co.dalreren.native_

import android.media.MediaPlayer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import org.json.JSONObject

// Top-level state readers and writers used by the Verses, Root, Login, Home, Account and
// Quran screens, along with the routine that plays a verse recording.

// ────────────────────────────────────────────────────────────
//  Verses Screen
// ────────────────────────────────────────────────────────────
private fun readVerseList(state: MutableState<List<Pair<Int, String>>>):
    List<Pair<Int, String>> = state.value

/**
 * playVerse uses the first element of this pair as the reciter folder in the recording URL.
 */
private fun readVerseReciter(state: MutableState<Pair<String, String>>):
    Pair<String, String> = state.value

private fun readVersesFlag(state: MutableState<Boolean>): Boolean = state.value

fun writeVersesFlag(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}

// Index of the verse currently playing, or -1 when nothing plays
fun readPlayingIndex(state: MutableState<Int>): Int = state.value

private fun writePlayingIndex(state: MutableState<Int>, index: Int) {
    state.value = index
}

fun playVerse(
    player: MediaPlayer,
    triple: Triple<Int, String, Int>,
    state: MutableState<Pair<String, String>>,
    state1: MutableState<Int>,
    i: Int,
) {
    // Any exception from these steps is dropped; if it comes before the final write, the playing
    // index keeps its previous value.
    try {
        // Reset returns the player to its idle state, which setDataSource needs when the same
        // player already holds an earlier recording.
        player.reset()
        val sNum = triple.first
        val rec = readVerseReciter(state).first
        // Recording path: reciter folder, then 3-digit surah and 3-digit verse numbers
        val url = String.format(
            "https://everyayah.com/data/" + rec + "/%03d%03d.mp3", sNum, i,
        )
        player.setDataSource(url)
        // prepareAsync returns at once, so playback starts here only after preparation finishes.
        player.setOnPreparedListener { p ->
            p.start()
        }
        // Runs when the recording ends and clears the playing index, so no verse shows as active.
        player.setOnCompletionListener {
            writePlayingIndex(state1, -1)
        }
        player.prepareAsync()
        // The stored index is the same i used as the verse number in the URL, and it is written
        // before playback actually begins.
        writePlayingIndex(state1, i)
    } catch (_: Exception) { }
}

fun writeRootText(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeSplashCfg(state: MutableState<SplashCfg>, cfg: SplashCfg) {
    state.value = cfg
}

private fun readRootProgress(state: State<Float>): Float = state.value

private fun writeLoginField1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeLoginField2(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeLoginField3(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeLoginField4(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeLoginField5(state: MutableState<String>, s: String) {
    state.value = s
}

fun writeLoginField6(state: MutableState<String>, s: String) {
    state.value = s
}

// ────────────────────────────────────────────────────────────
//  HOME SCREEN
// ────────────────────────────────────────────────────────────
private fun writeHomeJson(state: MutableState<JSONObject>, json: JSONObject) {
    state.value = json
}

private fun writeHomePairs(
    state: MutableState<List<Pair<String, JSONObject>>>,
    list: List<Pair<String, JSONObject>>,
) {
    state.value = list
}

/**
 * Null is stored as given, since both home integer states are nullable.
 */
private fun writeHomeInt1(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun writeHomeInt2(state: MutableState<Int?>, value: Int?) {
    state.value = value
}

private fun writeHomeStringPairs(
    state: MutableState<List<Pair<String, String>>>,
    list: List<Pair<String, String>>,
) {
    state.value = list
}

private fun writeHomePlanInfos(state: MutableState<List<PlanInfo>>, list: List<PlanInfo>) {
    state.value = list
}

private fun writeHomeText1(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeHomeText2(state: MutableState<String>, s: String) {
    state.value = s
}

private fun writeHomeTriple(
    state: MutableState<Triple<String, String, Int>>,
    triple: Triple<String, String, Int>,
) {
    state.value = triple
}

/**
 * The progress readers take a read-only State, so they can only observe the value and never set
 * it.
 */
private fun readHomeProgress1(state: State<Float>): Float = state.value

private fun readHomeProgress2(state: State<Float>): Float = state.value

// ────────────────────────────────────────────────────────────
//  ACCOUNT SCREEN
// ────────────────────────────────────────────────────────────
private fun writeAccountJson(state: MutableState<JSONObject>, json: JSONObject) {
    state.value = json
}

private fun writeAccountText(state: MutableState<String>, s: String) {
    state.value = s
}

// ────────────────────────────────────────────────────────────
//  QURAN SURAHS SCREEN
// ────────────────────────────────────────────────────────────
private fun writeQuranTriples(
    state: MutableState<List<Triple<Int, String, Int>>>,
    list: List<Triple<Int, String, Int>>,
) {
    state.value = list
}

/**
 * playVerse reads its surah number from the first element of a triple of this shape.
 */
fun writeQuranTriple(state: MutableState<Triple<Int, String, Int>>, triple: Triple<Int, String, Int>) {
    state.value = triple
}

private fun writeVerseList(state: MutableState<List<Pair<Int, String>>>, list: List<Pair<Int, String>>) {
    state.value = list
}

/**
 * The URL is built when playVerse is called, so a new pair changes only the next recording, not
 * one already playing.
 */
fun writeVerseReciter(state: MutableState<Pair<String, String>>, pair: Pair<String, String>) {
    state.value = pair
}
