/*
 * Function object returning a SurahInfo's number wherever a (SurahInfo) -> Int is expected.
 */
package co.dalreren.native_

object SurahNumber : (SurahInfo) -> Int {
    override fun invoke(it: SurahInfo): Int {
        return it.number
    }
}
