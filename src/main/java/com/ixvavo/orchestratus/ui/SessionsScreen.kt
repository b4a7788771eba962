/*
 * Renders the session list as a Scaffold whose top bar holds toggles, action buttons and the
 * search field, and hands the body to SessionsScreenBody. Every user action goes straight to a
 * caller callback. The screen keeps only three local states, and each one shows a dialog after the
 * Scaffold while it is non-null. The top bar, group headers and rows open a dialog by writing its
 * state, and every dialog button clears that state before calling its callback.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.data.SessionRow

/**
 * Список сессий: шапка с поиском, фильтрами и действиями, группы со строками и три диалога —
 * создание, переименование и перемещение, — которые открываются записью в свои MutableState.
 */
@Composable
internal fun SessionsScreen(
    state: UiState,
    onSearch: (String) -> Unit,
    onToggleFavoritesUp: () -> Unit,
    onToggleShowArchive: () -> Unit,
    onToggleShowTime: () -> Unit,
    onToggleGroup: (String) -> Unit,
    onMoveGroup: (String, Int) -> Unit,
    onCreateSession: (String, String) -> Unit,
    onOpen: (SessionRow) -> Unit,
    onToggleFavorite: (SessionRow) -> Unit,
    onToggleArchive: (SessionRow) -> Unit,
    onMarkUnread: (SessionRow) -> Unit,
    onRelease: (SessionRow) -> Unit,
    onRename: (SessionRow, String) -> Unit,
    onMoveToGroup: (SessionRow, String) -> Unit,
    onRefresh: () -> Unit,
    onOpenSettings: () -> Unit,
    onDisconnect: () -> Unit,
) {
    // Null keeps the create dialog closed; an empty string opens it with no group, which the title
    // shows as "Без группы"; any other value is the group the new session goes into.
    val createInGroup = remember { mutableStateOf<String?>(null) }
    // Non-null opens the move or rename dialog for that row; all three states are passed to the
    // body so its rows and headers can open dialogs.
    val movingRow = remember { mutableStateOf<SessionRow?>(null) }
    val renamingRow = remember { mutableStateOf<SessionRow?>(null) }
    Scaffold(
        topBar = {
            Column(Modifier.fillMaxWidth().statusBarsPadding().padding(horizontal = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The toggles show state.favoritesUp, state.showArchive and state.showTime as
                    // checked but ignore the Boolean they receive, so the checked look changes
                    // only once the caller updates state.
                    IconToggleButton(state.favoritesUp, { onToggleFavoritesUp() }) { Icon(Icons.Filled.Star, "Избранные вверху") }
                    IconToggleButton(state.showArchive, { onToggleShowArchive() }) { Icon(Icons.AutoMirrored.Filled.List, "Показать архив") }
                    IconToggleButton(state.showTime, { onToggleShowTime() }) { Icon(Icons.Filled.DateRange, "Показать время") }
                    Spacer(Modifier.weight(1f))
                    // An empty string rather than null, so the create dialog opens without a
                    // preset group.
                    IconButton({ createInGroup.value = "" }) { Icon(Icons.Filled.Add, "Новая сессия") }
                    IconButton(onRefresh) { Icon(Icons.Filled.Refresh, "Обновить") }
                    IconButton(onOpenSettings) { Icon(Icons.Filled.Settings, "Настройки") }
                    IconButton(onDisconnect) { Icon(Icons.AutoMirrored.Filled.ExitToApp, "Отключиться") }
                }
                // A controlled field: it shows state.search, so typed text appears only after
                // onSearch updates state. The clear button shows only while the search is
                // non-empty and sends an empty string.
                OutlinedTextField(
                    state.search,
                    onSearch,
                    Modifier.fillMaxWidth().padding(start = 4.dp, end = 4.dp, bottom = 4.dp).semantics { contentDescription = "Поиск" },
                    placeholder = { Text("Поиск") },
                    leadingIcon = { Icon(Icons.Filled.Search, null) },
                    trailingIcon = {
                        if (state.search.isNotEmpty()) IconButton({ onSearch("") }) { Icon(Icons.Filled.Clear, "Очистить поиск") }
                    },
                    singleLine = true,
                )
            }
        },
    ) { padding ->
        SessionsScreenBody(
            padding, state, onToggleGroup, onMoveGroup, onOpen, onToggleFavorite, onToggleArchive, onMarkUnread, onRelease,
            createInGroup, movingRow, renamingRow,
        )
    }
    // `let` binds the non-null value, so the confirm lambda still has the group after the state is
    // set back to null. The notes state is remembered inside this block, so it leaves composition
    // when the dialog closes and each new opening starts with empty notes.
    createInGroup.value?.let { group ->
        val notes = remember { mutableStateOf("") }
        // Confirm closes the dialog first and then passes the group and the notes exactly as
        // typed; Cancel and a tap outside only close it.
        AlertDialog(
            onDismissRequest = { createInGroup.value = null },
            confirmButton = { TextButton({ createInGroup.value = null; onCreateSession(group, notes.value) }) { Text("Создать") } },
            dismissButton = { TextButton({ createInGroup.value = null }) { Text("Отмена") } },
            title = { Text("Новая сессия: ${group.ifEmpty { "Без группы" }}") },
            text = { OutlinedTextField(notes.value, { notes.value = it }, label = { Text("Заметки") }) },
        )
    }
    // The title field starts from the row's current title, and the new title is passed untrimmed.
    renamingRow.value?.let { row ->
        val title = remember { mutableStateOf(row.title) }
        AlertDialog(
            onDismissRequest = { renamingRow.value = null },
            confirmButton = { TextButton({ renamingRow.value = null; onRename(row, title.value) }) { Text("Переименовать") } },
            dismissButton = { TextButton({ renamingRow.value = null }) { Text("Отмена") } },
            title = { Text("Переименовать сессию") },
            text = { OutlinedTextField(title.value, { title.value = it }, label = { Text("Название") }) },
        )
    }
    // The field starts from the row's current group. On confirm the text is trimmed, so input of
    // only whitespace becomes an empty group name, the same value the headers show as "Без
    // группы".
    movingRow.value?.let { row ->
        val group = remember { mutableStateOf(row.group) }
        AlertDialog(
            onDismissRequest = { movingRow.value = null },
            confirmButton = { TextButton({ movingRow.value = null; onMoveToGroup(row, group.value.trim()) }) { Text("Переместить") } },
            dismissButton = { TextButton({ movingRow.value = null }) { Text("Отмена") } },
            title = { Text("Переместить в группу") },
            text = { OutlinedTextField(group.value, { group.value = it }, label = { Text("Группа") }, singleLine = true) },
        )
    }
}
