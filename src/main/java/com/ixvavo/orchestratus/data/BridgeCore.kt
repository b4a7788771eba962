package com.ixvavo.orchestratus.data

/**
 * Three seconds, in milliseconds; private, so visible only within this file.
 */
private const val SILENCE_MS: Long = 3_000L
