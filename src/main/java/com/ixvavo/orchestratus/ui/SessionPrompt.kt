package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.ui.theme.appColors

/**
 * Поле промпта с ручкой высоты, «Отправить» и (пока ход идёт) «Остановить». Поле держит свой
 * TextFieldValue: черновик из состояния подменяет его, только если пришёл не от этого поля.
 */
@Composable
internal fun SessionPrompt(
    state: UiState,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onDraft: (String) -> Unit,
    onDraftCaret: (Int) -> Unit,
    onPromptHeight: (Float) -> Unit,
) {
    val c = appColors()
    val scheme = MaterialTheme.colorScheme
    val caret = state.draftCaret.coerceIn(0, state.draft.length)
    val field = remember { mutableStateOf(TextFieldValue(state.draft, TextRange(caret))) }
    val sent = remember { mutableStateOf(state.draft) }
    LaunchedEffect(state.draft) {
        if (state.draft != sent.value) {
            sent.value = state.draft
            field.value = TextFieldValue(state.draft, TextRange(caret))
        }
    }
    val focusRequester = remember { FocusRequester() }
    val firstFocus = remember { state.draftFocus }
    LaunchedEffect(state.draftFocus) {
        if (state.draftFocus != firstFocus) focusRequester.requestFocus()
    }
    val height = remember { mutableFloatStateOf(state.promptHeight) }
    LaunchedEffect(state.promptHeight) { height.floatValue = state.promptHeight }
    val density = LocalDensity.current.density
    Column(Modifier.fillMaxWidth().background(scheme.surface)) {
        Box(
            Modifier.fillMaxWidth()
                .height(16.dp)
                .semantics { contentDescription = "Высота поля" }
                .draggable(
                    rememberDraggableState { delta ->
                        height.floatValue = (height.floatValue - delta / density).coerceIn(MIN_PROMPT_HEIGHT, MAX_PROMPT_HEIGHT)
                    },
                    Orientation.Vertical,
                    onDragStopped = { onPromptHeight(height.floatValue) },
                ),
            contentAlignment = Alignment.Center,
        ) {
            Box(Modifier.size(36.dp, 4.dp).background(scheme.outline, RoundedCornerShape(2.dp)))
        }
        Row(verticalAlignment = Alignment.Bottom) {
            BasicTextField(
                field.value,
                { value ->
                    field.value = value
                    if (value.text != sent.value) {
                        sent.value = value.text
                        onDraft(value.text)
                    }
                    onDraftCaret(value.selection.end)
                },
                Modifier.weight(1f)
                    .height(height.floatValue.dp)
                    .padding(horizontal = 12.dp, vertical = 8.dp)
                    .focusRequester(focusRequester),
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = c.promptText),
                cursorBrush = SolidColor(c.promptText),
                decorationBox = { inner ->
                    Box {
                        if (field.value.text.isEmpty()) {
                            Text("Промпт", style = MaterialTheme.typography.bodyLarge, color = c.promptHint)
                        }
                        inner()
                    }
                },
            )
            Column {
                if (state.isRunning) {
                    IconButton(onStop) {
                        Box(
                            Modifier.size(16.dp)
                                .semantics { contentDescription = "Остановить" }
                                .background(scheme.error, RoundedCornerShape(3.dp))
                        )
                    }
                }
                IconButton(onSend, enabled = !state.isReadOnly && state.draft.isNotBlank()) {
                    Icon(Icons.AutoMirrored.Filled.Send, "Отправить")
                }
            }
        }
    }
}
