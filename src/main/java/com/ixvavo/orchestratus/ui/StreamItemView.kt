/*
 * Renders one stream item by its subtype. A shared base modifier marks the item as selected for
 * accessibility and sends any tap to onTap. User and answer texts go through highlighted, which
 * paints search matches and, for answers, the word selection. Their onTextLayout passes the
 * current match's line top to hitLayout. An answer also keeps a TextFieldValue and its last
 * layout, both given to awaitWordSelection and reset when quoteEpoch changes. Plate rows show each
 * plate as a chip: a tap calls onPlate and a long press calls onOpen.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.ui.theme.appColors

/**
 * Одна позиция ленты: реплика пользователя, ответ (с подсветкой поиска и выделением слов для
 * цитаты) или строка плашек. [currentStart] — начало текущего совпадения в этой позиции, иначе -1.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun StreamItemView(
    item: StreamItem,
    needle: String,
    currentStart: Int,
    selected: Boolean,
    deleteMode: Boolean,
    quoteEpoch: Int,
    onHitAnchor: (Int, Int) -> Unit,
    onTap: () -> Unit,
    onQuote: (String) -> Unit,
    onPlate: (Plate) -> Unit,
    onOpen: (Plate) -> Unit,
) {
    val c = appColors()
    val scheme = MaterialTheme.colorScheme
    // The tap detector is keyed on onTap, so a new callback instance restarts gesture handling
    // with that instance.
    val modifier = Modifier.fillMaxWidth()
        .semantics { this.selected = selected }
        .pointerInput(onTap) { detectTapGestures { onTap() } }
    when (item) {
        is StreamItem.User -> Column(
            modifier.background(c.band).padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp),
        ) {
            // A user item passes TextRange.Zero, a collapsed range, so no selection is painted,
            // and Color.Unspecified for the unused selection colour.
            Text(
                highlighted(item.text, needle, currentStart, TextRange.Zero, c.findMark, c.findMarkCurrent, Color.Unspecified),
                color = c.promptText,
                onTextLayout = { hitLayout(it, currentStart, onHitAnchor) },
            )
            // Empty parts are dropped before joining. A queued item with an empty time shows only
            // "в очереди", and when both parts are empty no caption line is drawn.
            val caption = listOf(if (item.queued) "в очереди" else "", streamClockText(item.ts))
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            if (caption.isNotEmpty()) {
                Text(caption, style = MaterialTheme.typography.labelSmall, color = c.promptHint)
            }
        }

        is StreamItem.Answer -> Column(modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
            // Keyed on text and quoteEpoch: a new text or a bumped epoch rebuilds the value with a
            // collapsed selection, which clears any painted selection.
            val value = remember(item.text, quoteEpoch) { mutableStateOf(TextFieldValue(item.text)) }
            // Gives the gesture code the latest text layout. It is null until the first layout
            // pass and is reset whenever the text changes.
            val layout: MutableState<TextLayoutResult?> = remember(item.text) { mutableStateOf(null) }
            // Selection is painted in the primary colour at 30% opacity.
            val selection = scheme.primary.copy(alpha = 0.30f)
            Text(
                highlighted(item.text, needle, currentStart, value.value.selection, c.findMark, c.findMarkCurrent, selection),
                Modifier.fillMaxWidth()
                    .background(scheme.surface.copy(alpha = 0.85f), RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp, vertical = 6.dp)
                    .then(
                        if (deleteMode) {
                            // In delete mode the word-selection gesture is not attached, so no
                            // word selection starts.
                            Modifier
                        } else {
                            // Keyed on text and quoteEpoch so the gesture loop restarts with fresh
                            // values when either one changes; awaitEachGesture runs
                            // awaitWordSelection once for each gesture.
                            Modifier.pointerInput(item.text, quoteEpoch) {
                                awaitEachGesture { awaitWordSelection(item.text, onQuote, layout, value) }
                            }
                        }
                    ),
                color = scheme.onSurface,
                onTextLayout = {
                    layout.value = it
                    hitLayout(it, currentStart, onHitAnchor)
                },
            )
            // The time is shown, right-aligned, only when it is non-empty.
            val time = streamClockText(item.ts)
            if (time.isNotEmpty()) {
                Text(
                    time,
                    Modifier.align(Alignment.End),
                    style = MaterialTheme.typography.labelSmall,
                    color = scheme.onSurfaceVariant,
                )
            }
        }

        is StreamItem.Row -> Row(
            modifier.horizontalScroll(rememberScrollState()).padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            for (plate in item.plates) {
                // Only calls have a tool and a status; other plates get null or an empty string
                // here.
                val tool = (plate as? Plate.Call)?.tool
                // This `when` covers all three Plate subtypes. A summary always counts as 1, so it
                // never gets a "×N" suffix.
                val count = when (plate) {
                    is Plate.Call -> plate.count
                    is Plate.Thinking -> plate.count
                    is Plate.Summary -> 1
                }
                val status = (plate as? Plate.Call)?.status.orEmpty()
                val duration = when (plate) {
                    is Plate.Call -> plate.durationMs
                    is Plate.Thinking -> plate.durationMs
                    is Plate.Summary -> plate.durationMs
                }
                // Label, count suffix, status and duration are joined with " · " after empty parts
                // are skipped; a call with count 3 and no status reads label · ×3 · duration.
                val text = listOf(plateLabel(plate), if (count > 1) "×$count" else "", status, formatDuration(duration))
                    .filter { it.isNotEmpty() }
                    .joinToString(" · ")
                // The tint is checked against readTools first and editTools second; anything else,
                // including plates with a null tool, gets surfaceVariant.
                Text(
                    text,
                    Modifier.background(
                        when (tool) {
                            in readTools -> c.plateRead
                            in editTools -> c.plateEdit
                            else -> scheme.surfaceVariant
                        },
                        RoundedCornerShape(8.dp),
                    )
                        .combinedClickable(onLongClick = { onOpen(plate) }, onClick = { onPlate(plate) })
                        .padding(horizontal = 8.dp, vertical = 4.dp),
                    style = MaterialTheme.typography.labelMedium,
                    color = scheme.onSurfaceVariant,
                    maxLines = 1,
                )
            }
        }
    }
}

/** Текст с подсветкой всех совпадений [needle], текущего (с [currentStart]) и выделения. */
private fun highlighted(
    text: String,
    needle: String,
    currentStart: Int,
    selection: TextRange,
    mark: Color,
    markCurrent: Color,
    selectionColor: Color,
): AnnotatedString = buildAnnotatedString {
    // The full text is appended first, so the match and selection spans index straight into it.
    append(text)
    // Each span is as long as the trimmed needle, so the needle " foo " paints 3 characters from
    // each start.
    val length = needle.trim().length
    for (start in findHitStarts(text, needle)) {
        // Only the match that starts exactly at currentStart gets the current colour; with
        // currentStart at -1, every match gets the plain mark.
        addStyle(SpanStyle(background = if (start == currentStart) markCurrent else mark), start, start + length)
    }
    // A collapsed selection paints nothing, and min and max keep a selection made backwards in the
    // right order.
    if (!selection.collapsed) addStyle(SpanStyle(background = selectionColor), selection.min, selection.max)
}

/** Сообщает, на какой высоте текста стоит текущее совпадение. */
private fun hitLayout(layout: TextLayoutResult, currentStart: Int, onHitAnchor: (Int, Int) -> Unit) {
    // A value of -1 means this item holds no current match, so nothing is reported.
    if (currentStart < 0) return
    // The offset is clamped to the text length, so a currentStart past the end maps to the last
    // line instead of going out of range.
    val line = layout.getLineForOffset(currentStart.coerceAtMost(layout.layoutInput.text.length))
    // Reports the match start with its line's top in pixels, truncated to Int, so a line top of
    // 48.7 is reported as 48.
    onHitAnchor(currentStart, layout.getLineTop(line).toInt())
}
