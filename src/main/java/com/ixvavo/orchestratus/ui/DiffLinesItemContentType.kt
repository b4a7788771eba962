package com.ixvavo.orchestratus.ui

// All lines share the same (null) content type.
class DiffLinesItemContentType(
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The item is read only so an out-of-range index still throws; its value is unused.
        items[index]
        return null
    }
}
