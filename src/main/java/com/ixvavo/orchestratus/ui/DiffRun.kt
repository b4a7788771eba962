/*
 * A stretch of word-diff text; addRun merges neighbouring pieces of the same kind into one run.
 */
package com.ixvavo.orchestratus.ui

data class DiffRun(val text: String, val kind: DiffRunKind)
