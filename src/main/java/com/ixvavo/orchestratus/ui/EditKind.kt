package com.ixvavo.orchestratus.ui

/** The shapes of file-editing tool call. `None` is a call that changes no file. */
enum class EditKind {
    None,
    Replace,
    Insert,
    Create,
    Rewrite,
    /**
     * Patch and None are never applied or reversed by EditCall; both give null.
     */
    Patch,
}
