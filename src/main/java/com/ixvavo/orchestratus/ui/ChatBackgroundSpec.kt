/*
 * Describes one chat background; preview defaults to res unless given separately.
 */
package com.ixvavo.orchestratus.ui

data class ChatBackgroundSpec(
  val id: Int,
  val name: String,
  val res: Int?,
  val preview: Int? = res,
  val tileScale: Float = 1f,
)
