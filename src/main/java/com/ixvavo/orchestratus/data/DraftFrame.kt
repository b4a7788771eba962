package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/**
 * Draft stream frame: a session's draft changed on the bridge. Defaults let a partial frame decode.
 */
@Serializable
data class DraftFrame(
    val sessionId: String = "",
    val text: String = "",
)
