/*
 * Writes each typed value verbatim under key k in the shared edits map.
 */
package co.dalreren.native_

import androidx.compose.runtime.snapshots.SnapshotStateMap

class SettingsWTextEdit(
    private val edits: SnapshotStateMap<String, String>,
    private val k: String
) : (String) -> Unit {
    override fun invoke(v: String) {
        edits[k] = v
    }
}
