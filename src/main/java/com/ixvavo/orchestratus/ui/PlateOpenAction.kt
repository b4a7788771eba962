package com.ixvavo.orchestratus.ui

import android.content.Context

// Opens the file a call refers to.
internal class PlateOpenAction(
    private val state: UiState,
    private val context: Context,
) : (Plate) -> Unit {
    override fun invoke(plate: Plate) {
        // Plates that are not calls, or that have an empty path, open nothing.
        if (plate is Plate.Call && plate.path.isNotEmpty()) openFile(state, context, plate.path)
    }
}
