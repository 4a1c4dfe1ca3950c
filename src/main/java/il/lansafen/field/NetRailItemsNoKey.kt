/*
 * Key function that returns null for any item it is given.
 */
package il.lansafen.field

object ItemsNoKey : (Any?) -> Void? {

    override fun invoke(item: Any?): Void? {
        return null
    }
}
