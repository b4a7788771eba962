/*
 * Bundles named Compose colors into one immutable value; as a data class it gets equality and
 * copy(), so a variant palette can change only some fields.
 */
package com.ixvavo.orchestratus.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * No field has a default, so each construction must supply every color.
 */
data class AppPalette(
    val band: Color, val bandLine: Color,
    val promptText: Color, val promptHint: Color,
    val plateRead: Color, val plateEdit: Color, val plateEditMd: Color,
    val diffAdded: Color,
    val findMark: Color, val findMarkCurrent: Color, val scrollThumb: Color,
    val streamBase: Color, val streamPattern: Color,
    val barOk: Color, val barOkText: Color, val barWarn: Color, val barWarnText: Color,
    val holderMine: Color,
    val holderOther: Color,
    val holderForeign: Color,
    val holderBad: Color,
    val holderTurn: Color,
    val holderRunning: Color,
    val holderStar: Color,
    val holderUnread: Color,
)
