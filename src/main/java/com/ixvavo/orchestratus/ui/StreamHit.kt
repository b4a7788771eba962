package com.ixvavo.orchestratus.ui

/** A single search hit: where (itemIndex), which item key, and the match range within that message. */
data class StreamHit(
    val itemIndex: Int,
    val key: String,
    val start: Int,
    val length: Int,
)
