/*
 * Pairs one piece of reply text with a timestamp that may be null.
 */
package com.ixvavo.orchestratus.ui

data class ReplyPart(
    val text: String,
    val ts: Long?,
)
