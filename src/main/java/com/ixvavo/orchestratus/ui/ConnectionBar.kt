package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.ui.theme.appColors

/** The status line under the screen, in the palette's bar colours for its tone. */
@Composable
internal fun ConnectionBar(state: ConnectionState) {
    val c = appColors()
    val (background, text) = when (state.tone) {
        BarTone.Restored -> c.barOk to c.barOkText
        BarTone.Lost, BarTone.Message -> c.barWarn to c.barWarnText
        BarTone.Broken -> MaterialTheme.colorScheme.errorContainer to MaterialTheme.colorScheme.onErrorContainer
    }
    Text(
        state.text,
        Modifier.fillMaxWidth().background(background).navigationBarsPadding().padding(horizontal = 12.dp, vertical = 6.dp),
        color = text,
        style = MaterialTheme.typography.bodySmall,
    )
}

/** What the bar says for [state], most urgent first; null when there is nothing to say. */
internal fun connectionStateOf(state: UiState): ConnectionState? = when {
    state.restored -> ConnectionState("связь восстановлена", BarTone.Restored)
    state.silent || (!state.connected && state.linkNotice.isNotEmpty()) -> ConnectionState(state.linkNotice, BarTone.Lost)
    state.connectError.isNotEmpty() -> ConnectionState(state.connectError, BarTone.Broken)
    state.notice.isNotEmpty() -> ConnectionState(state.notice, BarTone.Message)
    else -> null
}
