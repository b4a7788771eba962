/*
 * Makes each item key from the supplied function, given the index and item.
 */
package com.ixvavo.orchestratus.ui

class InlineDiffItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
