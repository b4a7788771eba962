/*
 * Serializable reply holding a success flag, session id and title; any absent field takes its
 * declared default.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatedAnswer(
    val ok: Boolean = false,
    val sessionId: String = "",
    val title: String = "",
)
