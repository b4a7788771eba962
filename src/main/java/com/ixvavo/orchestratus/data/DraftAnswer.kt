/*
 * Serializable reply holding session id, text, and flags for success and change; any absent field
 * takes its declared default.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class DraftAnswer(
    val ok: Boolean = false,
    val sessionId: String = "",
    val text: String = "",
    val changed: Boolean = false,
)
