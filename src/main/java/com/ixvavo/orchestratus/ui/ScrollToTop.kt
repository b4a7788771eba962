/*
 * Animates the list's scroll back to its first item.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.lazy.LazyListState

internal suspend fun scrollToTop(listState: LazyListState) {
    listState.animateScrollToItem(0)
}
