/*
 * Paints the chat wallpaper in Compose as a solid theme colour, optionally with a picture from
 * chatBackgrounds on top. The light or dark id is chosen from the theme, and the matching spec's
 * resource becomes a painter. The Canvas then stretches, cover-scales, contain-scales or tiles
 * that painter according to the mode, optionally applying a per-theme colour inversion. drawScaled
 * centres the scaled modes. Every drawing step shifts the canvas origin and restores it
 * afterwards.
 */
package com.ixvavo.orchestratus.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import com.ixvavo.orchestratus.R
import com.ixvavo.orchestratus.ui.theme.appColors

/** Background rendering modes. */
const val BG_TILE = 0
const val BG_STRETCH = 1
const val BG_FILL = 2
const val BG_FIT = 3
const val BG_NONE = -1

/**
 * These are display labels for the selectable modes, and BG_NONE has no entry here.
 */
val backgroundModes: List<Pair<Int, String>> = listOf(
    BG_TILE to "Тайл",
    BG_STRETCH to "Растянуть",
    BG_FILL to "Заполнить",
    BG_FIT to "Вписать",
)

// "No picture" first, then the old picture, then the bundled backgrounds with ids starting at 1.
val chatBackgrounds: List<ChatBackgroundSpec> = buildList {
    // Id -1 has a null resource, so selecting it draws only the base colour.
    add(ChatBackgroundSpec(-1, "Без картинки", null))
    add(
        ChatBackgroundSpec(
            0,
            "Старая картинка",
            R.drawable.prompt_background,
            R.drawable.prompt_background_s,
            0.5f,
        )
    )
    // Ids follow list order, so reordering bundledBackgrounds changes which picture a stored id
    // refers to.
    bundledBackgrounds.forEachIndexed { index, background ->
        add(ChatBackgroundSpec(index + 1, background.name, background.res, background.preview))
    }
}

/**
 * Chat wallpaper: the theme's base field, optionally with a chosen picture and mode on top.
 */
@Composable
fun ChatBackground(
    lightBackgroundId: Int,
    darkBackgroundId: Int,
    mode: Int,
    invertOnLight: Boolean = false,
    invertOnDark: Boolean = false,
    modifier: Modifier = Modifier,
    darkTheme: Boolean? = null,
) {
    val c = appColors()
    // An explicit darkTheme argument overrides the system setting.
    val dark = darkTheme ?: isSystemInDarkTheme()
    // An unknown id falls back to the first entry, which is the picture-less one.
    val spec = chatBackgrounds.firstOrNull { it.id == (if (dark) darkBackgroundId else lightBackgroundId) }
        ?: chatBackgrounds.first()
    // painterResource is composable, so it is resolved here rather than inside the draw lambda.
    val painter = spec.res?.let { painterResource(it) }

    Canvas(modifier = modifier) {
        // The base colour is painted first, so transparent or undersized pictures sit on top of
        // it.
        drawRect(color = c.streamBase)
        painter ?: return@Canvas
        val invert = if (dark) invertOnDark else invertOnLight
        val cf = if (invert) InvertFilter else null
        val iw = painter.intrinsicSize.width
        val ih = painter.intrinsicSize.height
        // Painters with an unspecified (NaN), infinite or zero size are skipped, which also keeps
        // the divisions below finite.
        if (iw <= 0f || ih <= 0f || !iw.isFinite() || !ih.isFinite()) return@Canvas
        // BG_TILE, BG_NONE and any other unlisted mode all take the tiling branch.
        when (mode) {
            BG_STRETCH -> with(painter) { draw(size = size, colorFilter = cf) }
            BG_FILL -> {
                // This is cover scaling: a 1000x500 canvas with a 200x200 image gives max(5,
                // 2.5)=5, so a 1000x1000 picture is drawn with 250 cropped at the top and bottom.
                val scale = maxOf(size.width / iw, size.height / ih)
                drawScaled(painter, iw * scale, ih * scale, cf)
            }
            BG_FIT -> {
                // This is contain scaling: the same case gives min(5, 2.5)=2.5, so a 500x500
                // picture is drawn with a margin of 250 on the left and right.
                val scale = minOf(size.width / iw, size.height / ih)
                drawScaled(painter, iw * scale, ih * scale, cf)
            }
            else -> {
                // Tiles start at the top-left corner. For example, a 400x300 image at tileScale
                // 0.5 gives 200x150 tiles, so a 500-wide canvas gets columns at 0, 200 and 400,
                // and the last one overhangs the edge.
                val tw = iw * spec.tileScale
                val th = ih * spec.tileScale
                var y = 0f
                while (y < size.height) {
                    var x = 0f
                    while (x < size.width) {
                        drawContext.transform.translate(x, y)
                        try {
                            with(painter) { draw(size = Size(tw, th), colorFilter = cf) }
                        } finally {
                            // The translate is undone in finally, so the next tile and any later
                            // drawing start from the original origin.
                            drawContext.transform.translate(-x, -y)
                        }
                        x += tw
                    }
                    y += th
                }
            }
        }
    }
}

/** Draws [painter] centered in the scope at the given size. */
private fun DrawScope.drawScaled(
    painter: Painter,
    w: Float,
    h: Float,
    cf: ColorFilter?,
) {
    // When the picture is larger than the scope these offsets are negative, which splits the
    // overflow evenly on both sides.
    val dx = (size.width - w) / 2f
    val dy = (size.height - h) / 2f
    drawContext.transform.translate(dx, dy)
    try {
        with(painter) { draw(size = Size(w, h), colorFilter = cf) }
    } finally {
        // Restoring the origin in finally keeps the shift from leaking into drawing that follows.
        drawContext.transform.translate(-dx, -dy)
    }
}

// Inverting filter: channel negation plus a bias that maps black to white instead of to black.
private val InvertFilter = ColorFilter.colorMatrix(
    ColorMatrix(
        floatArrayOf(
            -1f, 0f, 0f, 0f, 255f,
            0f, -1f, 0f, 0f, 255f,
            0f, 0f, -1f, 0f, 255f,
            0f, 0f, 0f, 1f, 0f,
        )
    )
)
