/*
 * Serializable pairing of a path with text; neither field has a default, so decoding requires
 * both.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class FileBody(val path: String, val text: String)
