/*
 * Function object that ignores its argument and always returns null.
 */
package il.lansafen.field

object MainActivityForcesRailInvokeInlinedItemsDefaultClosure1x2x1 : (Any?) -> Void? {
    override fun invoke(item: Any?) = null
}
