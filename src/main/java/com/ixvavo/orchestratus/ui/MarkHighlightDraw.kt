/*
 * Draw callback that paints the content first and then, for marked items only, a markColor
 * rectangle on top of it.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.unit.dp

// Draws a highlight over a marked item, reaching a little past its top and bottom.
internal class MarkHighlightDraw(
    private val marked: Boolean,
    private val markColor: Color,
) : (ContentDrawScope) -> Unit {
    override fun invoke(drawWithContent: ContentDrawScope) {
        drawWithContent.drawContent()
        if (!marked) return
        // This is 4dp in pixels for the scope's density. The rect starts that far above the top
        // and is that much taller at each end, so it reaches 4dp past both edges.
        val overflow = with(drawWithContent) { 4.dp.toPx() }
        drawWithContent.drawRect(
            color = markColor,
            topLeft = Offset(0f, -overflow),
            size = Size(drawWithContent.size.width, drawWithContent.size.height + overflow * 2),
        )
    }
}
