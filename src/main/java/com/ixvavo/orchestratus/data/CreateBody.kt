/*
 * Serializable body with a single title; no default, so decoding requires it.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class CreateBody(
    val title: String,
)
