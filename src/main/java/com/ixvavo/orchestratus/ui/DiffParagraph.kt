package com.ixvavo.orchestratus.ui

data class DiffParagraph(
    val runs: List<DiffRun>,
    /** True when this paragraph carries at least one change. */
    val rewritten: Boolean,
) {
    /**
     * Joins the runs in order; empty when there are no runs.
     */
    val text: String get() = runs.joinToString("") { it.text }
}
