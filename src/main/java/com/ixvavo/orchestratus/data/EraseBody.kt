package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/** {"refs": [...]}: the feed items to erase. */
@Serializable
data class EraseBody(val refs: List<EraseRef>)
