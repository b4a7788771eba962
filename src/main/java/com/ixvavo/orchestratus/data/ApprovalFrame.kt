/*
 * Approval request decoded from a bridge frame; each field defaults to an empty string.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class ApprovalFrame(
    val id: String = "",
    val sessionId: String = "",
    val tool: String = "",
    val input: String = "",
    val policy: String = "",
)
