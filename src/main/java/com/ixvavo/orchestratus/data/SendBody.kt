/*
 * Serializable send payload: text, plus mode, tools and sendMode defaulting to act, none and
 * queue.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class SendBody(
    val text: String,
    val mode: String = "act",
    val tools: List<ToolPolicy> = emptyList(),
    val sendMode: String = "queue",
)
