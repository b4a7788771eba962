/*
 * Holds a connection status text together with the BarTone used to display it.
 */
package com.ixvavo.orchestratus.ui

data class ConnectionState(val text: String, val tone: BarTone)
