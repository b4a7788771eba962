package com.ixvavo.orchestratus.data

/** App settings. */
data class Settings(
    /** Server address. */
    val address: String = "",
    val token: String = "",
    val clientId: String = "",
    val wiki: String = "",
    val rules: String = "",
)
