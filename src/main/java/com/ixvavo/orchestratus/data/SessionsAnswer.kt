package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/** Answer carrying the list of sessions. */
@Serializable
data class SessionsAnswer(
    val ok: Boolean = false,
    val sessions: List<SessionRow> = emptyList(),
)
