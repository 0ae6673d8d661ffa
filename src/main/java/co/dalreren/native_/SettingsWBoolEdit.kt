/*
 * Stores a toggled boolean as the text "true" or "false" under key k in edits.
 */
package co.dalreren.native_

import androidx.compose.runtime.snapshots.SnapshotStateMap

internal class SettingsWBoolEdit(
    private val edits: SnapshotStateMap<String, String>,
    private val k: String
) : (Boolean) -> Unit {
    override fun invoke(value: Boolean) {
        edits[k] = value.toString()
    }
}
