/*
 * Maps a list index to contentType of that item; out-of-range indexes throw.
 */
package co.dalreren.native_

internal class ItemContentTypeLookup(private val contentType: (SurahInfo) -> Any?, private val items: List<SurahInfo>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
