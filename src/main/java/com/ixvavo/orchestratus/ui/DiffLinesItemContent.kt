/*
 * Renders one diff line in a lazy list, colouring it by the line's kind: theme onSurface when
 * unchanged, the app's diffAdded colour when added, and the theme error colour when removed.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.ixvavo.orchestratus.ui.theme.appColors

class DiffLinesItemContent(
    private val items: List<DiffLine>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                    val line = items[index]
                    val color = when (line.kind) {
                        DiffLineKind.Same -> MaterialTheme.colorScheme.onSurface
                        DiffLineKind.Added -> appColors().diffAdded
                        DiffLineKind.Removed -> MaterialTheme.colorScheme.error
                    }
                    // An empty line is drawn as a single space, so it still takes up one line of
                    // height.
                    Text(
                        text = line.text.ifEmpty { " " },
                        color = color,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
}
