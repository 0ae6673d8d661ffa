/*
 * Same as loadSegMapTxt: returns QPlayer.ensureSegs(id, s) unchanged.
 */
package co.dalreren.native_

internal suspend fun loadSegsTxt(id: Int, s: Int): String? = QPlayer.ensureSegs(id, s)
