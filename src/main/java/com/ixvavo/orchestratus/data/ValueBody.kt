package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

/** {"value": ...} */
@Serializable data class ValueBody(val value: Boolean)
