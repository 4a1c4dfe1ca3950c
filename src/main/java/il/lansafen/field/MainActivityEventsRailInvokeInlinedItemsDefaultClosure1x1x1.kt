package il.lansafen.field

// Default content type for the events rail items: no content type.
object MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x1 : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
