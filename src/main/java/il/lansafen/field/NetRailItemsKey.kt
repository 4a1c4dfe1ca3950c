/*
 * Gives the key of the item at an index; out-of-range indexes throw.
 */
package il.lansafen.field

class ItemsKey(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {

    override fun invoke(i: Int): Any? {
        return key(items[i])
    }
}
