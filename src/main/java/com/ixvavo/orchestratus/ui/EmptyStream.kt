package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** Заглушка пустой ленты. */
@Composable
internal fun EmptyStream(connected: Boolean, userOnly: Boolean) {
    Text(
        when {
            !connected -> "Нет связи с мостом"
            userOnly -> "Промптов пока нет"
            else -> "Лента пуста"
        },
        Modifier.fillMaxWidth().padding(24.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = TextAlign.Center,
    )
}
