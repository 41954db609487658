package de.evdavio.phone.ui.live

/** Per-index lambda: key of the item at the given index. */
private class ItemKeyLookup(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Index must lie within items, otherwise this throws; key never returns null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
