/*
 * Serializable reply carrying a name, with ok defaulting to true and an empty reason.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class RulesReply(
    val name: String = "",
    val ok: Boolean = true,
    val reason: String = "",
)
