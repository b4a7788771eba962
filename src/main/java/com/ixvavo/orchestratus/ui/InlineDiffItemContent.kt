/*
 * Renders one inline-diff paragraph in a lazy list as a single styled text. Each run is appended
 * with a style chosen by its kind and layered over a base weight that marks rewritten paragraphs
 * as bold. Removed runs are struck through on weakRed, and added runs sit on weakGreen.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp

class InlineDiffItemContent(
    private val items: List<DiffParagraph>,
    private val weakRed: Color,
    private val weakGreen: Color
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
                    val paragraph = items[index]
                    // The weight is set for both cases, so every merged run style carries one.
                    val base = if (paragraph.rewritten) {
                        SpanStyle(fontWeight = FontWeight.Bold)
                    } else {
                        SpanStyle(fontWeight = FontWeight.Normal)
                    }
                    val annotated = buildAnnotatedString {
                        paragraph.runs.forEach { run ->
                            val style = when (run.kind) {
                                DiffRunKind.Same -> base
                                // The merged overlay sets no weight, so the base weight is kept. A
                                // removed run in a rewritten paragraph comes out bold, struck
                                // through and tinted.
                                DiffRunKind.Removed -> base.merge(
                                    SpanStyle(
                                        background = weakRed,
                                        textDecoration = TextDecoration.LineThrough
                                    )
                                )
                                DiffRunKind.Added -> base.merge(
                                    SpanStyle(background = weakGreen)
                                )
                            }
                            // withStyle applies the style only to this run's text, so it does not
                            // carry over into the next run.
                            withStyle(style) { append(run.text) }
                        }
                    }
                    Text(
                        text = annotated,
                        modifier = Modifier.padding(vertical = 3.dp),
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
}
