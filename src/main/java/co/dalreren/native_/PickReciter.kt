package co.dalreren.native_

// Reloads the segment data after a reciter change.
private suspend fun pickReciterLoadSegs() {
    QPlayer.loadSegs()
}
