package com.ixvavo.orchestratus.ui

/**
 * A patch body shown as is, one row per line: a leading '+' marks an added line, a leading '-' a
 * removed one, anything else is context.
 */
fun patchLines(patch: String): List<DiffLine> = splitLines(patch).map {
    DiffLine(it, if (it.startsWith('+')) DiffLineKind.Added else if (it.startsWith('-')) DiffLineKind.Removed else DiffLineKind.Same)
}
