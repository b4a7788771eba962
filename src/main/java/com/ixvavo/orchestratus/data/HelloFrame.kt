/*
 * Serializable hello message holding only a version string, empty when absent.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class HelloFrame(
    val version: String = ""
)
