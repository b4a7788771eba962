package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// A line-by-line diff in a lazy list, one row per line, keyed by position.
@Composable
internal fun DiffLines(lines: List<DiffLine>) {
    val content = DiffLinesItemContent(lines)
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        items(lines.size, DiffLinesItemKey({ index, _ -> index }, lines), DiffLinesItemContentType(lines)) {
            content(this, it)
        }
    }
}
