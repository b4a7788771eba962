/*
 * Serializable pairing of an integer index with a BridgeEvent; both fields have defaults.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class EventAt(
    val index: Int = 0,
    val event: BridgeEvent = BridgeEvent()
)
