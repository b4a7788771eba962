package com.ixvavo.orchestratus.ui

// Key of the item at an index, for an indexed lazy list.
class IndexedItemKey(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
