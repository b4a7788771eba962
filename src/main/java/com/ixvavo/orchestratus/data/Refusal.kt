/*
 * Serializable reply whose ok flag defaults to false, with error and reason empty unless set.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class Refusal(
    val ok: Boolean = false,
    val error: String = "",
    val reason: String = "",
)
