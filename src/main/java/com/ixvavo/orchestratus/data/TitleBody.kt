/*
 * Serializable payload carrying one string under the field name title.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class TitleBody(val title: String)
