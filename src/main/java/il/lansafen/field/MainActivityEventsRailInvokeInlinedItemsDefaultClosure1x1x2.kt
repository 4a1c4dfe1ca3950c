package il.lansafen.field

// Maps a list index to the key of the item at that index.
class MainActivityEventsRailInvokeInlinedItemsDefaultClosure1x1x2(
    private val key: (EventRow) -> Any,
    private val items: List<EventRow>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
