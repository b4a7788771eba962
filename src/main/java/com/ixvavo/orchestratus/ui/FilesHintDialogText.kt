/*
 * Shows a file's label in a row, across the row's full width.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow

internal class FilesHintDialogText(
    private val name: String,
    private val path: String
) {
    @Composable
    operator fun RowScope.invoke() {
                    // The path stands in when the name is empty, and text beyond two lines is cut
                    // off with an ellipsis.
                    Text(
                        text = name.ifEmpty { path },
                        modifier = Modifier.fillMaxWidth(),
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 2
                    )
                }
}
