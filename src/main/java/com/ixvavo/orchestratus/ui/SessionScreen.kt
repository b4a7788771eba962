package com.ixvavo.orchestratus.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.data.EraseRef
import kotlinx.coroutines.launch

/** Уровни подробности ленты, которые знает buildStreamItems. */
private val detailLevels = listOf(
    2 to "Сводка хода",
    3 to "Стопка, ответы вместе",
    4 to "Стопка",
    5 to "Всё как есть",
)

/**
 * Живая лента одной сессии: шапка (назад, название, поиск, «только промпты», подробность,
 * удаление), лента поверх обоев чата, запрос разрешения, цитата, заметка и поле промпта.
 */
@Composable
internal fun SessionScreen(
    state: UiState,
    onBack: () -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onAnswerApproval: (Boolean) -> Unit,
    onDraft: (String) -> Unit,
    onDraftCaret: (Int) -> Unit,
    onPromptHeight: (Float) -> Unit,
    onDetail: (Int) -> Unit,
    onToggleUserOnly: () -> Unit,
    onStreamSearch: (String) -> Unit,
    onQuote: (String) -> Unit,
    onDeleteMessages: (List<EraseRef>, (String) -> Unit) -> Unit,
    onLoadFileDiff: (String, List<String>, (FileDiff?, String) -> Unit) -> Unit,
    onWriteFile: (String, String, (String?) -> Unit) -> Unit,
) {
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    val focus = LocalFocusManager.current
    val scope = rememberCoroutineScope()
    val listState = rememberLazyListState()
    val scheme = MaterialTheme.colorScheme
    val marks = remember { mutableStateMapOf<String, Unit>() }
    val rowHeights = remember { mutableStateMapOf<Int, Int>() }
    val deleteMode = remember { mutableStateOf(false) }
    val confirmDelete = remember { mutableStateOf(false) }
    val deleting = remember { mutableStateOf(false) }
    val deleteError = remember { mutableStateOf("") }
    val hitAnchor = remember { mutableStateOf(HitAnchor(-1, 0)) }
    val quoteText = remember { mutableStateOf("") }
    val quoteEpoch = remember { mutableStateOf(0) }
    val filesHint = remember { mutableStateOf<Pair<String, List<String>>?>(null) }
    val diffPlate = remember { mutableStateOf<Plate.Call?>(null) }
    val searchOpen = remember { mutableStateOf(state.streamSearch.isNotEmpty()) }
    val detailMenu = remember { mutableStateOf(false) }

    val built = remember(state.events, state.grown, state.detail, state.isRunning) {
        buildStreamItems(state.events, state.grown, state.detail, state.isRunning)
    }
    // «Только промпты»: ответы и плашки не рисуются.
    val items = remember(built, state.userOnly) { if (state.userOnly) built.filter { it is StreamItem.User } else built }
    val hits = remember(items, state.streamSearch) { searchStreamItems(items, state.streamSearch) }
    val hitIndex = remember(state.streamSearch) { mutableIntStateOf(0) }
    val currentHit = if (hits.isEmpty()) null else hits[hitIndex.intValue.coerceIn(0, hits.lastIndex)]
    val hitMargin = with(LocalDensity.current) { 48.dp.roundToPx() }
    val anchorY = hitAnchor.value.let { if (currentHit != null && it.start == currentHit.start) it.y else 0 }

    LaunchedEffect(items.size) { if (currentHit == null) scrollToLast(listState) }
    LaunchedEffect(currentHit, anchorY) {
        currentHit?.let { listState.animateScrollToItem(it.itemIndex, (anchorY - hitMargin).coerceAtLeast(0)) }
    }

    val content = SessionScreenItemContent(
        items, marks, rowHeights, deleteMode, state.streamSearch, currentHit, hitAnchor, focus,
        quoteText, filesHint, diffPlate, state, context, quoteEpoch,
    )
    val title = state.openTitle.ifEmpty { state.openRow?.title.orEmpty() }
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding().imePadding()) {
        Surface(tonalElevation = 2.dp) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                IconButton(onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Назад") }
                // Тап по названию — к началу ленты.
                Text(
                    title,
                    Modifier.weight(1f).clickable { scope.launch { scrollToTop(listState) } },
                    style = MaterialTheme.typography.titleMedium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                IconButton({ searchOpen.value = !searchOpen.value }) { Icon(Icons.Filled.Search, "Поиск по ленте") }
                IconButton(onToggleUserOnly) {
                    Icon(Icons.Filled.Person, "Только промпты", tint = if (state.userOnly) scheme.primary else LocalContentColor.current)
                }
                Box {
                    IconButton({ detailMenu.value = true }) { Icon(Icons.AutoMirrored.Filled.List, "Подробность") }
                    DropdownMenu(detailMenu.value, { detailMenu.value = false }) {
                        for ((level, label) in detailLevels) {
                            DropdownMenuItem(
                                text = { Text(if (level == state.detail) "✓ $label" else label) },
                                onClick = {
                                    detailMenu.value = false
                                    onDetail(level)
                                },
                            )
                        }
                    }
                }
                IconButton({
                    marks.clear()
                    deleteError.value = ""
                    deleteMode.value = !deleteMode.value
                }) {
                    Icon(Icons.Filled.Delete, "Удаление", tint = if (deleteMode.value) scheme.primary else LocalContentColor.current)
                }
            }
        }
        if (searchOpen.value) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TextField(
                    state.streamSearch,
                    onStreamSearch,
                    Modifier.weight(1f),
                    placeholder = { Text("Поиск по ленте") },
                    singleLine = true,
                )
                Text(
                    if (currentHit == null) "0/0" else "${hits.indexOf(currentHit) + 1}/${hits.size}",
                    Modifier.padding(horizontal = 6.dp),
                    style = MaterialTheme.typography.labelMedium,
                )
                IconButton({ hitIndex.intValue = (hits.indexOf(currentHit) - 1 + hits.size) % hits.size }, enabled = hits.isNotEmpty()) {
                    Icon(Icons.Filled.KeyboardArrowUp, "Предыдущее совпадение")
                }
                IconButton({ hitIndex.intValue = (hits.indexOf(currentHit) + 1) % hits.size }, enabled = hits.isNotEmpty()) {
                    Icon(Icons.Filled.KeyboardArrowDown, "Следующее совпадение")
                }
                IconButton({
                    searchOpen.value = false
                    onStreamSearch("")
                }) { Icon(Icons.Filled.Close, "Закрыть поиск") }
            }
        }
        if (deleteMode.value) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    when {
                        deleting.value -> "Удаляю…"
                        deleteError.value.isNotEmpty() -> deleteError.value
                        else -> "Отмечено: ${marks.size}"
                    },
                    Modifier.weight(1f),
                    color = if (deleteError.value.isNotEmpty()) scheme.error else scheme.onSurface,
                    style = MaterialTheme.typography.labelMedium,
                )
                TextButton({ confirmDelete.value = true }, enabled = marks.isNotEmpty() && !deleting.value) { Text("Удалить") }
                TextButton({
                    marks.clear()
                    deleteError.value = ""
                    deleteMode.value = false
                }) { Text("Отмена") }
            }
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            ChatBackground(
                state.chatPatternLight,
                state.chatPatternDark,
                state.chatMode,
                state.chatInvertLight,
                state.chatInvertDark,
                Modifier.matchParentSize(),
            )
            LazyColumn(
                Modifier.fillMaxSize(),
                listState,
                PaddingValues(vertical = 6.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                if (items.isEmpty()) item(key = "empty") { EmptyStreamItem(state) }
                items(items.size, IndexedItemKey({ _, item -> (item as StreamItem).key }, items), SessionScreenItemContentType(items)) { content(this, it) }
            }
        }
        state.approval?.takeIf { it.sessionId == state.openId && state.isRunning }?.let { ApprovalCard(it, onAnswerApproval) }
        if (quoteText.value.isNotEmpty()) {
            Row(Modifier.fillMaxWidth().padding(start = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("«${quoteText.value}»", Modifier.weight(1f), maxLines = 2, overflow = TextOverflow.Ellipsis)
                TextButton({
                    onQuote(quoteText.value)
                    quoteText.value = ""
                    quoteEpoch.value++
                }) { Text("Цитировать") }
                IconButton({
                    quoteText.value = ""
                    quoteEpoch.value++
                }) { Icon(Icons.Filled.Close, "Снять выделение") }
            }
        }
        SessionPrompt(state, onSend, onStop, onDraft, onDraftCaret, onPromptHeight)
    }

    filesHint.value?.let { (label, files) ->
        AlertDialog(
            onDismissRequest = { filesHint.value = null },
            confirmButton = { TextButton({ filesHint.value = null }) { Text("Закрыть") } },
            title = { Text(label) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    for (path in files) {
                        Row(Modifier.fillMaxWidth().clickable { openFile(state, context, path) }.padding(vertical = 6.dp)) {
                            with(FilesHintDialogText(sourceRelative(path), path)) { invoke() }
                        }
                    }
                }
            },
        )
    }
    if (confirmDelete.value) {
        AlertDialog(
            onDismissRequest = { confirmDelete.value = false },
            confirmButton = {
                // onDeleteMessages отдаёт пустую строку при успехе, кнопка ждёт null.
                DeleteConfirmButton(confirmDelete, deleting, deleteError, items, marks, { refs, done ->
                    onDeleteMessages(refs) { done(it.ifEmpty { null }) }
                }, deleteMode)
            },
            dismissButton = { TextButton({ confirmDelete.value = false }) { Text("Отмена") } },
            title = { Text("Удалить отмеченное?") },
            text = { Text("Отмечено: ${marks.size}. Удалённое из ленты не вернуть.") },
        )
    }
    diffPlate.value?.let { plate ->
        SessionDiffDialog(plate, { diffPlate.value = null }, onLoadFileDiff, onWriteFile)
    }
}
