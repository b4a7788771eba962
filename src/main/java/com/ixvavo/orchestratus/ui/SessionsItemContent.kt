/*
 * Draws one entry of the sessions list: a SessionRowView for the row, then a divider.
 * SessionsScreenRowItem puts its single row in a one-element list and invokes SessionsItemContent
 * at index 0, so the lookup always finds it. Each callback is bound to its row, so handlers learn
 * which row was acted on. Move and rename only store the row in the shared MutableState holders
 * for other code to observe.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ixvavo.orchestratus.data.SessionRow

// Per-row content of the sessions list: the row itself followed by a divider.
private class SessionsItemContent(
    private val items: List<SessionRow>,
    private val state: UiState,
    private val onOpen: (SessionRow) -> Unit,
    private val onFavorite: (SessionRow) -> Unit,
    private val onArchive: (SessionRow) -> Unit,
    private val onMarkUnread: (SessionRow) -> Unit,
    private val onRelease: (SessionRow) -> Unit,
    private val movingRow: MutableState<SessionRow?>,
    private val renamingRow: MutableState<SessionRow?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or the list lookup throws.
        val row = items[index]
        // showTime comes from the shared UiState, so every row follows the same setting.
        SessionRowView(
            row = row,
            showTime = state.showTime,
            hasDraft = row.hasDraft,
            onOpen = { onOpen(row) },
            onFavorite = { onFavorite(row) },
            onArchive = { onArchive(row) },
            onMarkUnread = { onMarkUnread(row) },
            onRelease = { onRelease(row) },
            onMove = { movingRow.value = row },
            onRename = { renamingRow.value = row },
        )
        // The divider follows every row, including the last one in the list.
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}

// One row of the sessions list, drawn by SessionsItemContent over a one-item list.
@Composable
internal fun LazyItemScope.SessionsScreenRowItem(
    row: SessionRow,
    state: UiState,
    onOpen: (SessionRow) -> Unit,
    onFavorite: (SessionRow) -> Unit,
    onArchive: (SessionRow) -> Unit,
    onMarkUnread: (SessionRow) -> Unit,
    onRelease: (SessionRow) -> Unit,
    movingRow: MutableState<SessionRow?>,
    renamingRow: MutableState<SessionRow?>,
) = SessionsItemContent(listOf(row), state, onOpen, onFavorite, onArchive, onMarkUnread, onRelease, movingRow, renamingRow)(this, 0)
