/*
 * Gives the content type of the item at an index; out-of-range indexes throw.
 */
package il.lansafen.field

class ItemsContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return contentType(items[i])
    }
}
