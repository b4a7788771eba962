/*
 * Each factory passes its arguments on unchanged and returns the result as the function type of
 * the StreamItemView parameter it feeds: a (Int, Int) hit-anchor report, a no-argument tap, a
 * String quote, and two Plate handlers.
 */
package com.ixvavo.orchestratus.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.focus.FocusManager

// The callbacks SessionScreenItemContent hands to each StreamItemView.

internal fun sessionScreenHitAnchor(currentHit: StreamHit?, hitAnchor: MutableState<HitAnchor>): (Int, Int) -> Unit =
    HitAnchorUpdate(currentHit, hitAnchor)

internal fun sessionScreenRowTap(
    item: StreamItem,
    deleteMode: MutableState<Boolean>,
    marks: SnapshotStateMap<String, Unit>,
    focus: FocusManager,
): () -> Unit = StreamTapAction(item, deleteMode, marks, focus)

internal fun sessionScreenQuoteText(quoteText: MutableState<String>): (String) -> Unit = QuoteTextUpdate(quoteText)

/**
 * The plate-tap handler gets the same item, delete-mode flag and marks as the row tap, plus the
 * states holding the files hint and the diff plate.
 */
internal fun sessionScreenFilesHint(
    item: StreamItem,
    deleteMode: MutableState<Boolean>,
    marks: SnapshotStateMap<String, Unit>,
    filesHint: MutableState<Pair<String, List<String>>?>,
    diffPlate: MutableState<Plate.Call?>,
): (Plate) -> Unit = PlateSelection(item, deleteMode, marks, filesHint, diffPlate)

internal fun sessionScreenOpenFile(state: UiState, context: Context): (Plate) -> Unit = PlateOpenAction(state, context)
