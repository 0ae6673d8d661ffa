/*
 * Passes id and s to QPlayer.ensureSegs and returns its String? result unchanged.
 */
package co.dalreren.native_

internal suspend fun loadSegMapTxt(id: Int, s: Int): String? = QPlayer.ensureSegs(id, s)
