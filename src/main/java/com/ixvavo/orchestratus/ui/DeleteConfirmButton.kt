/*
 * Deletes the marked stream items from a button. The click closes the confirmation, sets deleting
 * and clears any old error. It then passes the distinct erase refs of every item whose key is in
 * marks to onDeleteMessages, and that call's callback settles the outcome.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.ixvavo.orchestratus.data.EraseRef

// Confirms deletion of the marked items; on failure the error is kept and delete mode stays on.
@Composable
internal fun DeleteConfirmButton(
    confirmDelete: MutableState<Boolean>,
    deleting: MutableState<Boolean>,
    deleteError: MutableState<String>,
    items: List<StreamItem>,
    marks: SnapshotStateMap<String, Unit>,
    onDeleteMessages: (List<EraseRef>, (String?) -> Unit) -> Unit,
    deleteMode: MutableState<Boolean>,
) {
    TextButton(
        onClick = {
            setConfirmDelete(confirmDelete, false)
            setDeleting(deleting, true)
            setDeleteError(deleteError, "")
            val marked = items.filter { it.key in marks }
            val refs = marked.flatMap { it.eraseRefs() }.distinct()
            onDeleteMessages(refs) { err ->
                setDeleting(deleting, false)
                // A null error means success. Deleting is cleared on either outcome, before this
                // branch runs.
                if (err == null) {
                    marks.clear()
                    setDeleteMode(deleteMode, false)
                } else {
                    // On failure the marks are kept, so the same items can be tried again.
                    setDeleteError(deleteError, err)
                    setDeleteMode(deleteMode, true)
                }
            }
        }
    ) { Text("Delete", maxLines = 1) }
}
