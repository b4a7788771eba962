/*
 * Thin wrappers that read or write one MutableState or SnapshotStateMap entry each; because every
 * write goes through Compose snapshot state, any composable reading that state recomposes. Only
 * toggleMark and streamTap make a decision; the rest are plain reads or assignments.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager

// Small setters of the Session screen's local state, named for the pieces that call them.

internal fun isDeleteMode(deleteMode: MutableState<Boolean>): Boolean = deleteMode.value

/**
 * The Unit values make the map act as a set: remove yields Unit for a present key and null for an
 * absent one, so one lookup unmarks a marked key or marks an unmarked one.
 */
internal fun toggleMark(marks: SnapshotStateMap<String, Unit>, key: String) {
    if (marks.remove(key) == null) marks[key] = Unit
}

/** Тап по ленте вне режима удаления убирает фокус (и клавиатуру) с поля промпта. */
internal fun streamTap(focus: FocusManager, deleteMode: MutableState<Boolean>) {
    if (!deleteMode.value) focus.clearFocus()
}

internal fun setDeleting(deleting: MutableState<Boolean>, value: Boolean) { deleting.value = value }

internal fun setDeleteMode(deleteMode: MutableState<Boolean>, value: Boolean) { deleteMode.value = value }

internal fun setDeleteError(deleteError: MutableState<String>, value: String) { deleteError.value = value }

internal fun setConfirmDelete(confirmDelete: MutableState<Boolean>, value: Boolean) { confirmDelete.value = value }

internal fun setDiffPlate(diffPlate: MutableState<Plate.Call?>, value: Plate.Call?) { diffPlate.value = value }

internal fun setFilesHint(filesHint: MutableState<Pair<String, List<String>>?>, value: Pair<String, List<String>>?) {
    filesHint.value = value
}

internal fun setHitAnchor(hitAnchor: MutableState<HitAnchor>, value: HitAnchor) { hitAnchor.value = value }

internal fun setQuoteText(quoteText: MutableState<String>, value: String) { quoteText.value = value }
