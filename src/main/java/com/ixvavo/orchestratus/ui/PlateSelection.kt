package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap

// In delete mode marks the item; otherwise shows the files a read call touched or the diff of an edit call.
internal class PlateSelection(
    private val item: StreamItem,
    private val deleteMode: MutableState<Boolean>,
    private val marks: SnapshotStateMap<String, Unit>,
    private val filesHint: MutableState<Pair<String, List<String>>?>,
    private val diffPlate: MutableState<Plate.Call?>,
) : (Plate) -> Unit {
    override fun invoke(plate: Plate) {
        // Delete mode takes precedence. Outside it, plates that are not calls are ignored.
        if (isDeleteMode(deleteMode)) toggleMark(marks, item.key)
        else if (plate is Plate.Call) {
            // A read call with no files, or an edit call with an empty diff, does nothing.
            if (plate.tool in readTools && plate.files.isNotEmpty()) {
                setFilesHint(filesHint, plateLabel(plate) to plate.files)
            } else if (plate.tool in editTools && plate.diff.isNotEmpty()) {
                setDiffPlate(diffPlate, plate)
            }
        }
    }
}
