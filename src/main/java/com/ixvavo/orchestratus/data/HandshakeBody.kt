/*
 * Serializable request body carrying rules as one string, empty by default.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class HandshakeBody(
    val rules: String = ""
)
