package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixvavo.orchestratus.ui.theme.appColors

// Paragraphs of a before/after diff in a lazy list, keyed by position; removed and added runs get
// faint backgrounds in the line diff's colours.
@Composable
internal fun InlineDiff(paragraphs: List<DiffParagraph>) {
    val content = InlineDiffItemContent(
        paragraphs,
        MaterialTheme.colorScheme.error.copy(alpha = 0.2f),
        appColors().diffAdded.copy(alpha = 0.2f),
    )
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 10.dp)) {
        items(paragraphs.size, InlineDiffItemKey({ index, _ -> index }, paragraphs), InlineDiffItemContentType(paragraphs)) {
            content(this, it)
        }
    }
}
