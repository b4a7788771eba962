package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.layout.LayoutCoordinates

/**
 * Records the measured height of the row at [index] into [rowHeights].
 */
internal class RowHeightTracker(
    private val rowHeights: SnapshotStateMap<Int, Int>,
    private val index: Int
) : (LayoutCoordinates) -> Unit {
    /**
     * Each call overwrites the entry, so the map keeps the latest height in pixels.
     */
    override fun invoke(coords: LayoutCoordinates) { rowHeights[index] = coords.size.height }
}
