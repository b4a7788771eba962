package com.ixvavo.orchestratus.data

import kotlinx.serialization.json.Json

const val DEFAULT_PORT = 8132

/** Header that carries the client token. */
const val TOKEN_HEADER = "X-Orchestratus-Token"

/** Header that identifies the client. */
const val CLIENT_HEADER = "X-Orchestratus-Client"

val bridgeJson = Json {
    ignoreUnknownKeys = true   // skip fields the model doesn't declare
    // Lenient mode also accepts unquoted keys and string values that strict JSON would reject.
    isLenient = true
    explicitNulls = false      // leave null properties out
    encodeDefaults = true      // write properties even when they hold their default
}
