package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap

// Toggles the mark of a stream item.
internal class SessionScreenMarkToggle(
    private val item: StreamItem,
    private val marks: SnapshotStateMap<String, Unit>,
) : () -> Unit {
    override fun invoke() {
        // Marks are keyed by the item's key, not by its position in the list.
        toggleMark(marks, item.key)
    }
}
