/*
 * Serializable outcome of one tool call; all fields default, so JSON lacking any key still
 * decodes.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

@Serializable
data class CallAnswer(
    val ok: Boolean = false,
    val callId: String = "",
    val tool: String = "",
    val path: String = "",
    val input: JsonElement? = null,
    val result: String = "",
    val isError: Boolean = false,
)
