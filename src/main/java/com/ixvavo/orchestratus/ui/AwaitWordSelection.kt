package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.awaitLongPressOrCancellation
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue

/**
 * Hand-rolled long-press word selection.
 * Waits for a long-press, selects the word under the finger, then tracks the
 * pointer until release, extending the selection from that word towards the
 * pointer's character offset, and reports the selected text to [onQuote]
 * after every update.
 */
internal suspend fun AwaitPointerEventScope.awaitWordSelection(
    text: String,
    onQuote: (String) -> Unit,
    layoutState: MutableState<TextLayoutResult?>,
    valueState: MutableState<TextFieldValue>
) {
    val down = awaitFirstDown(requireUnconsumed = false)
    // Returns without selecting if the pointer lifts or is cancelled before the long-press fires.
    val longPress = awaitLongPressOrCancellation(down.id) ?: return
    // Without a layout, positions cannot be mapped to offsets, so nothing is selected.
    val result = layoutState.value ?: return
    val offset = result.getOffsetForPosition(longPress.position)
    val range = wordRangeAt(text, offset)
    valueState.value = valueState.value.copy(selection = range)
    onQuote(selectedText(valueState.value))
    longPress.consume()
    // The first word stays selected throughout; dragging only extends from its edges.
    val anchor = range
    while (true) {
        val event = awaitPointerEvent()
        // The loop ends when the original pointer disappears or is released.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (!change.pressed) break
        val pos = result.getOffsetForPosition(change.position).coerceIn(0, text.length)
        // With anchor 4..9, pos 12 gives 4..12, pos 2 gives 2..9, and pos 6 keeps 4..9.
        val next = when {
            pos >= anchor.max -> TextRange(anchor.min, pos)
            pos <= anchor.min -> TextRange(pos, anchor.max)
            else -> anchor
        }
        valueState.value = valueState.value.copy(selection = next)
        onQuote(selectedText(valueState.value))
        change.consume()
    }
}
