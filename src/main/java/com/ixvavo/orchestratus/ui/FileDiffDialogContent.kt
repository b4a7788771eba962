/*
 * Renders a full-screen view of one file's change, with a header, a status line with actions, and
 * a body that shows either the diff or a whole-file editor. All state lives in MutableState
 * holders supplied by the caller, so this class only reads and writes them while composing. Revert
 * and save both go through saveText, which gets the write callback, the path and the shared
 * holders. Edit mode can only be entered when the loaded diff allows reverting.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Keeps no state of its own; because invoke reads the caller's holders during composition, any
 * change to them recomposes this content.
 */
internal class FileDiffDialogContent(
    private val onClose: () -> Unit,
    private val title: String,
    private val path: String,
    private val view: MutableState<FileDiff?>,
    private val write: (String, String, (String?) -> Unit) -> Unit,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String>,
    private val saved: MutableState<String>,
    private val editing: MutableState<Boolean>,
    private val busy: MutableState<Boolean>,
    private val draft: MutableState<String>,
    private val reloadKey: MutableState<Int>,
) {
    @Composable
    operator fun invoke() {
        // Read once per composition. The button lambdas below capture this snapshot, so Revert
        // writes the before text of the diff that was on screen when the button was composed.
        val diff = view.value
        Column(Modifier.fillMaxSize().safeDrawingPadding()) {
            // Плотная шапка в 2 строки
            Row(
                Modifier.fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .padding(start = 4.dp, end = 10.dp, top = 4.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClose) { Icon(Icons.Filled.Close, "Закрыть") }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Keeps only the last path segment, for either separator. For example,
                    // "src\\app/Main.kt" becomes "app/Main.kt" after the backslash cut and
                    // "Main.kt" after the slash cut. With no separator, the whole title stays.
                    Text(
                        title.substringAfterLast('\\').substringAfterLast('/'),
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    // The second line is skipped when it would only repeat the title or be blank.
                    if (path.isNotEmpty() && path != title) {
                        Text(path, style = MaterialTheme.typography.labelSmall,
                             maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                }
                TextButton(onClose) { Text("Закрыть") }
            }
            // статус и кнопки в одну строку над диффом
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status priority is loading, then error, then the saved message, then the diff's
                // note. It is empty when there is no diff.
                Text(
                    when {
                        loading.value -> "Собираю диф…"
                        error.value.isNotEmpty() -> error.value
                        saved.value.isNotEmpty() -> saved.value
                        else -> diff?.note ?: ""
                    },
                    Modifier.weight(1f),
                    color = if (error.value.isNotEmpty()) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelSmall,
                )
                // No actions are offered while loading or before any diff exists, so every handler
                // below can use diff as non-null.
                if (!loading.value && diff != null) {
                    if (editing.value) {
                        // Cancel throws away the edits by resetting draft to the diff's after text
                        // and clears the saved message. It is disabled while a write is in
                        // progress.
                        TextButton(onClick = {
                            editing.value = false; draft.value = diff.after; saved.value = "" // cancel
                        }, enabled = !busy.value) { Text("Отмена") }
                        // Passes the current draft and the success text to saveText.
                        TextButton(onClick = {
                            saveText(write, path, view, busy, error, editing, saved, reloadKey,
                                draft.value, "правка записана")
                        }, enabled = !busy.value) { Text("Записать") }
                    } else {
                        // Revert and Edit appear only for revertible diffs, so the editing
                        // branches are reachable only from such a diff.
                        if (diff.canRevert) {
                            TextButton(onClick = {
                                saveText(write, path, view, busy, error, editing, saved, reloadKey,
                                    diff.before, "правка откачена")
                            }, enabled = !busy.value) { Text("Откатить") }
                            // The draft is seeded from the after text, so the editor opens on the
                            // file's current contents rather than on a stale draft.
                            TextButton(onClick = {
                                editing.value = true; draft.value = diff.after; saved.value = ""
                            }) { Text("Редактировать") }
                        }
                    }
                }
            }

            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
            // Branch order matters. The null check comes first so later branches can read diff,
            // and editing comes before the patch check so the editor replaces any diff view.
            when {
                diff == null -> Box(Modifier.fillMaxWidth().weight(1f), contentAlignment = Alignment.Center) {
                    // When there is no diff, the body repeats the loading message or the error,
                    // and falls back to a generic failure text.
                    Text(
                        if (loading.value) "Собираю диф…" else error.value.ifEmpty { "Диф не собрался" },
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                editing.value -> OutlinedTextField( // редактор всего файла
                    value = draft.value,
                    onValueChange = { draft.value = it },
                    modifier = Modifier.fillMaxWidth().weight(1f).padding(8.dp).imePadding(),
                    textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 12.sp),
                    label = { Text("Содержимое файла") },
                )
                // A patch-form diff is split into lines by patchLines and shown line by line.
                diff.isPatch -> DiffLines(patchLines(diff.patch))
                else -> { // before/after -> inline-диф по абзацам
                    // Keyed on diff, so the paragraph comparison reruns only when the view holds a
                    // different diff, not on every recomposition caused by status or busy changes.
                    val diffRows = remember(diff) { diffParagraphs(diff.before, diff.after) }
                    InlineDiff(diffRows)
                }
            }
        }
    }
}
