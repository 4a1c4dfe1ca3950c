/*
 * Maps a list index to the content type of the item at that position.
 */
package il.lansafen.field

class MainActivityForcesRailInvokeInlinedItemsDefaultClosure1x2x3(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
