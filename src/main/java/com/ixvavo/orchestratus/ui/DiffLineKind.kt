/*
 * Marks a diff row as present in both texts, only in the new text, or only in the old one.
 */
package com.ixvavo.orchestratus.ui

enum class DiffLineKind {
    Same,
    Added,
    Removed
}
