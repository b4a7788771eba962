/*
 * Serializable payload with a single text field, which must be present when decoding because it
 * has no default.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class DraftBody(val text: String)
