/*
 * Serializable reference built from a message id, index, kind and call id; every field has a
 * default.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class EraseRef(
    val messageId: String = "",
    val index: Int = 0,
    val kind: String = "",
    val callId: String = ""
)
