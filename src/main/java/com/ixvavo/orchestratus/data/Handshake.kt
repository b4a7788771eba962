/*
 * Serializable shape of a handshake reply, built with kotlinx.serialization.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so input missing any key still decodes; rules stays null when absent.
 */
@Serializable
data class Handshake(
    val ok: Boolean = false,
    val sdk: String = "",
    val ready: Boolean = false,
    val version: String = "",
    val client: String = "",
    val server: String = "",
    val rules: RulesReply? = null
)
