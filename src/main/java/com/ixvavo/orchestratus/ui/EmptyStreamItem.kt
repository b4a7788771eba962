package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

// Placeholder item shown when the stream has nothing to list.
@Composable
internal fun LazyItemScope.EmptyStreamItem(state: UiState) {
    // The placeholder depends only on the connected and userOnly flags.
    EmptyStream(connected = state.connected, userOnly = state.userOnly)
}
