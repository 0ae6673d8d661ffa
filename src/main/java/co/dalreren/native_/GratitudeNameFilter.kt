/*
 * Keeps the shared name state to the first 40 characters of each typed value.
 */
package co.dalreren.native_

import androidx.compose.runtime.MutableState

private class GratitudeNameFilter(private val nm: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        nm.value = it.take(40)
    }
}
