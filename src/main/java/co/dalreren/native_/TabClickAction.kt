/*
 * Tab click callback: tab 4 calls openStudio, and any other index is passed to go.
 */
package co.dalreren.native_

class TabClickAction(
    private val tb: Int,
    private val openStudio: () -> Unit,
    private val go: (Int) -> Unit
) :
    () -> Unit {
    override fun invoke(
    ) {
        if (tb == 4) openStudio() else go(tb)
    }
}
