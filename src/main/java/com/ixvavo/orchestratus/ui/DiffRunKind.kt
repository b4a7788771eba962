/*
 * Marks a word run as shared by both texts, present only in the old text, or present only in the
 * new one.
 */
package com.ixvavo.orchestratus.ui

enum class DiffRunKind {
    Same,
    Removed,
    Added
}
