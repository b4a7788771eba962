/*
 * Holds a row string paired with a policy string, serializable with kotlinx.serialization.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/**
 * Neither field has a default, so decoding fails when either key is missing.
 */
@Serializable data class ToolPolicy(val row: String, val policy: String)
