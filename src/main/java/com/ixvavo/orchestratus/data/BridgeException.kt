/*
 * Failure carrying a user-facing message; connect() shows that message as it is.
 */
package com.ixvavo.orchestratus.data

class BridgeException(message: String) : Exception(message)
