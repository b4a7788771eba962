/*
 * Serializable wrapper holding a single group string, converted to and from data by
 * kotlinx.serialization.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class GroupBody(val group: String)
