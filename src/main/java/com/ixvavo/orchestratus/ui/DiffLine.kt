/*
 * One row of the line diff built by diffLines: the line's text, without its line break, and its
 * kind.
 */
package com.ixvavo.orchestratus.ui

data class DiffLine(val text: String, val kind: DiffLineKind)
