package com.ixvavo.orchestratus.ui

// Item key for a diff line: delegates to the supplied key function with the line's index and value.
class DiffLinesItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * items[index] throws when index falls outside the list passed in.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
