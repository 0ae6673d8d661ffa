/*
 * Content-type function that ignores its argument and always returns null.
 */
package co.dalreren.native_

internal class NullContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
