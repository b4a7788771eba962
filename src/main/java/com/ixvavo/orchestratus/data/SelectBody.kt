/*
 * Serializable body pairing a stream with a session id; neither has a default, so decoding needs
 * both.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class SelectBody(
    val stream: String,
    val sessionId: String,
)
