/*
 * Serializable record of id, text and ts, where fields missing from decoded input take their empty
 * or zero defaults.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class Grown(
    val id: String = "",
    val text: String = "",
    val ts: Long = 0L
)
