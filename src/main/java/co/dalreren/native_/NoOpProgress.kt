/*
 * A progress callback that ignores every update, for callers needing no reporting.
 */
package co.dalreren.native_

internal object NoOpProgress : (Int, String) -> Unit {
    override fun invoke(progress: Int, message: String) {
    }
}
