/*
 * Holds a background's display name and two resource ids, one for the full picture and one for its
 * preview.
 */
package com.ixvavo.orchestratus.ui

data class BundledBackground(
    val name: String,
    val res: Int,
    val preview: Int,
)
