/*
 * Maps a list index to the key of items[index]; bad indexes throw.
 */
package co.dalreren.native_

internal class ItemKeyLookup(private val key: (SurahInfo) -> Any, private val items: List<SurahInfo>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
