package il.lansafen.field

// Maps a list index to the content type of the item at that index.
class MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x3(
    private val contentType: (EventRow) -> Any?,
    private val items: List<EventRow>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
