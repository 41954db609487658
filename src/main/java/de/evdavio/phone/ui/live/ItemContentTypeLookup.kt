package de.evdavio.phone.ui.live

/** Per-index lambda: content type of the item at the given index. */
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Same bounds rule as ItemKeyLookup: index must lie within items.
     */
    override fun invoke(index: Int): Any = contentType(items[index])
}
