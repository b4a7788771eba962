package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager

// Marks the item in delete mode, otherwise handles a tap on the stream.
internal class StreamTapAction(
    private val item: StreamItem,
    private val deleteMode: MutableState<Boolean>,
    private val marks: SnapshotStateMap<String, Unit>,
    private val focus: FocusManager,
) : () -> Unit {
    override fun invoke() {
        // In delete mode a tap only toggles the mark, and streamTap does not run.
        if (isDeleteMode(deleteMode)) toggleMark(marks, item.key)
        else streamTap(focus, deleteMode)
    }
}
