/*
 * Builds the sessions list screen by taking the visible rows from the UI state, splitting them
 * into groups in the state's group order, and showing them in one lazy column. Each group gets a
 * header item, followed by its rows unless the group is collapsed. The callbacks and the three
 * mutable state holders are passed down unchanged to the header and row composables.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.foundation.layout.PaddingValues
import com.ixvavo.orchestratus.data.SessionRow

@Composable
internal fun SessionsScreenBody(
    padding: PaddingValues,
    state: UiState,
    onToggleGroup: (String) -> Unit,
    onMoveGroup: (String, Int) -> Unit,
    onOpen: (SessionRow) -> Unit,
    onFavorite: (SessionRow) -> Unit,
    onArchive: (SessionRow) -> Unit,
    onMarkUnread: (SessionRow) -> Unit,
    onRelease: (SessionRow) -> Unit,
    createInGroup: MutableState<String?>,
    movingRow: MutableState<SessionRow?>,
    renamingRow: MutableState<SessionRow?>,
) {
    Column(Modifier.fillMaxSize().padding(padding)) {
        // Both values are recomputed from state on every recomposition, so the list follows any
        // change to the state's rows, group order or collapsed set.
        val visible = visibleRows(state)
        val groups = grouped(visible, state.groupOrder)
        LazyColumn(Modifier.fillMaxSize()) {
            if (groups.isEmpty()) {
                // The placeholder appears only when grouping yields nothing, so it never shows
                // next to real groups.
                item(key = "empty") { Text("No sessions") }
            }
            groups.forEachIndexed { index, (group, groupRows) ->
                val collapsed = group in state.collapsedGroups
                // Header keys carry a prefix so they don't clash with row keys or divider keys,
                // since keys within one LazyColumn must be unique.
                item(key = "group|$group") {
                    SessionsScreenGroupContent(
                        group = group,
                        rows = groupRows,
                        collapsed = collapsed,
                        index = index,
                        groups = groups,
                        onToggleGroup = onToggleGroup,
                        onMoveGroup = onMoveGroup,
                        createInGroup = createInGroup,
                    )
                }
                // Collapsed groups get a separator, except after the last one
                if (collapsed && index < groups.lastIndex) {
                    item(key = "group-line|$group") { HorizontalDivider() }
                }
                if (!collapsed) {
                    // Rows are keyed by id, so each row keeps its item state when rows are
                    // reordered or regrouped.
                    items(groupRows, key = { it.id }) { row ->
                        SessionsScreenRowItem(
                            row = row,
                            state = state,
                            onOpen = onOpen,
                            onFavorite = onFavorite,
                            onArchive = onArchive,
                            onMarkUnread = onMarkUnread,
                            onRelease = onRelease,
                            movingRow = movingRow,
                            renamingRow = renamingRow,
                        )
                    }
                }
            }
        }
    }
}
