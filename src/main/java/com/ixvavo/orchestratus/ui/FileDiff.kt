package com.ixvavo.orchestratus.ui

/** Everything one Changes-tab card needs for a file. */
data class FileDiff(
    val path: String = "",
    val before: String = "",
    val after: String = "",
    /** The file's line ending. */
    val eol: String = "\n",
    val patch: String = "",
    val edits: Int = 0,
    val canRevert: Boolean = false,
    val exists: Boolean = true,
    /** A short line shown with the card; empty when there is nothing to say. */
    val note: String = "",
) {
    /**
     * A non-empty patch makes this a patch card, whatever before and after hold.
     */
    val isPatch: Boolean get() = patch.isNotEmpty()
}
