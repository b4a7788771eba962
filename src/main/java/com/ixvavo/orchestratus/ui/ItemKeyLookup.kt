package com.ixvavo.orchestratus.ui

// Maps an item index to the key of the item at that position.
private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the key is recomputed on every call.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
