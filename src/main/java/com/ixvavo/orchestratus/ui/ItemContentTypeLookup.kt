package com.ixvavo.orchestratus.ui

// Maps an item index to the content type of the item at that position.
private class ItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws; the type is recomputed on every call.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
