/*
 * Holds one session's event lists, flags and revision and source strings as one serializable
 * value.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding input that omits a key yields that default instead of
 * failing.
 */
@Serializable
data class SessionFrame(
    val sessionId: String = "",
    val snapshot: Boolean = false,
    val events: List<BridgeEvent> = emptyList(),
    val appended: List<BridgeEvent> = emptyList(),
    val updated: List<EventAt> = emptyList(),
    val grown: List<Grown> = emptyList(),
    val removed: Boolean = false,
    val revision: String = "",
    val source: String = "",
)
