/*
 * Serializable file result in which every field has a default, so decoding fills any absent value,
 * with a newline as the line ending.
 */
package com.ixvavo.orchestratus.data

import kotlinx.serialization.Serializable

@Serializable
data class FileAnswer(
    val ok: Boolean = false,
    val path: String = "",
    val exists: Boolean = false,
    val text: String = "",
    val eol: String = "\n",
    val note: String = "",
)
