package com.ixvavo.orchestratus.ui

// Default content type for list items: every item reports none.
private object NullContentType : (Any?) -> Nothing? {
    /**
     * Returning null gives every item the same content type, so any row may reuse another's
     * composition.
     */
    override fun invoke(item: Any?): Nothing? = null
}
