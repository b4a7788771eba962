/*
 * Draws one row of the session stream: invoke looks the item up by index and wraps StreamItemView
 * in a Box whose modifier reports the row's layout, takes taps only in delete mode and draws over
 * the content. Marks, row heights, the delete flag and the other holders are shared snapshot
 * state; reading them here recomposes the row when they change, and each callback is built inside
 * remember so it is rebuilt only when its keys change.
 */
package com.ixvavo.orchestratus.ui

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.layout.onGloballyPositioned

/** Содержимое строки ленты сессии: выделение в режиме удаления, подсветка найденного. */
class SessionScreenItemContent internal constructor(private val items: List<StreamItem>,
    private val marks: SnapshotStateMap<String, Unit>,
    private val rowHeights: SnapshotStateMap<Int, Int>,
    private val deleteMode: MutableState<Boolean>,
    private val needle: String,
    private val currentHit: StreamHit?,
    private val hitAnchor: MutableState<HitAnchor>,
    private val focus: FocusManager,
    private val quoteText: MutableState<String>,
    private val filesHint: MutableState<Pair<String, List<String>>?>,
    private val diffPlate: MutableState<Plate.Call?>,
    private val state: UiState,
    private val context: Context,
    private val quoteEpoch: MutableState<Int>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // A row is selected only while delete mode is on and its key is in marks, so marks left
        // after delete mode ends do not show.
        val sel = deleteMode.value && marks.containsKey(item.key)
        val accent = MaterialTheme.colorScheme.primary.copy(alpha = 0.50f)
        // The positioning callback is remembered per rowHeights and index, so a row reused for
        // another index gets a fresh one.
        val rowModifier = Modifier
            .onGloballyPositioned(remember(rowHeights, index) { SessionScreenRowHeight(rowHeights, index) })
            .then(
                if (deleteMode.value) {
                    // With no indication, a tap in delete mode shows no ripple; the toggle is
                    // remembered per item and marks.
                    Modifier.clickable(
                        interactionSource = remember { MutableInteractionSource() },
                        indication = null,
                        onClick = remember(marks, item) { SessionScreenMarkToggle(item, marks) },
                    )
                } else {
                    Modifier
                }
            )
            .drawWithContent(remember(sel, accent) { SessionScreenRowDraw(sel, accent) })
        Box(rowModifier) {
            // Only the row holding the current hit gets its start offset: with the hit at index 3,
            // row 3 gets the start and row 4 gets -1.
            StreamItemView(
                item,
                needle,
                if (currentHit != null && currentHit.itemIndex == index) currentHit.start else -1,
                sel,
                deleteMode.value,
                quoteEpoch.value,
                remember(currentHit, hitAnchor) { sessionScreenHitAnchor(currentHit, hitAnchor) },
                remember(deleteMode, marks, item, focus) { sessionScreenRowTap(item, deleteMode, marks, focus) },
                remember(quoteText) { sessionScreenQuoteText(quoteText) },
                remember(deleteMode, marks, item, filesHint, diffPlate) {
                    sessionScreenFilesHint(item, deleteMode, marks, filesHint, diffPlate)
                },
                remember(state, context) { sessionScreenOpenFile(state, context) },
            )
        }
    }
}
