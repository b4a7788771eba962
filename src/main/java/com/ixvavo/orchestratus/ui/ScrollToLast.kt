package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.lazy.LazyListState

// Scrolls to the very end of the last item, if there is one.
internal suspend fun scrollToLast(listState: LazyListState) {
    // An empty list gives -1, so no scroll happens.
    val last = listState.layoutInfo.totalItemsCount - 1
    // The huge offset clamps to the item's end.
    if (last >= 0) listState.animateScrollToItem(last, Int.MAX_VALUE)
}
