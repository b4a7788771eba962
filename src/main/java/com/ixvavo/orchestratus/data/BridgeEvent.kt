package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * One activity-feed item. Every field is optional: an absent key falls back to
 * its default, so a partially-formed event still deserializes. [input] carries
 * loose JSON.
 */
@Serializable
data class BridgeEvent(
    val kind: String = "",
    val id: String = "",
    val callId: String = "",
    val tool: String = "",
    val detail: String = "",
    val hint: String = "",
    val path: String = "",
    val args: String = "",
    val text: String = "",
    val status: String = "",
    val resultChars: Int? = null,
    val resultLines: Int? = null,
    val durationMs: Long? = null,
    val ts: Long? = null,
    val queued: Boolean = false,
    val input: JsonElement? = null,
)
