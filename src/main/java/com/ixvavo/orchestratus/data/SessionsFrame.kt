package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/**
 * Sessions stream frame: either a full list in [rows] or changes in
 * [added]/[updated]/[removed] (removed entries are given by id).
 * [snapshot] marks a frame that carries the current state.
 */
@Serializable
data class SessionsFrame(
    val snapshot: Boolean = false,
    val rows: List<SessionRow> = emptyList(),
    val added: List<SessionRow> = emptyList(),
    val updated: List<SessionRow> = emptyList(),
    val removed: List<String> = emptyList(),
)
