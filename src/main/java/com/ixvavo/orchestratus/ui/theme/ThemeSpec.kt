package com.ixvavo.orchestratus.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * One palette of ThemeCatalog: its number within its group, its name, whether it is dark, and its
 * 18 colours in the catalogue's order.
 */
data class ThemeSpec(
    val number: Int,
    val name: String,
    val dark: Boolean,
    val primary: Color,
    val onPrimary: Color,
    val primaryContainer: Color,
    val onPrimaryContainer: Color,
    val secondary: Color,
    val secondaryContainer: Color,
    val onSecondaryContainer: Color,
    val tertiary: Color,
    val background: Color,
    val onBackground: Color,
    val surfaceVariant: Color,
    val onSurfaceVariant: Color,
    val outlineVariant: Color,
    val plateRead: Color,
    val plateEdit: Color,
    val plateEditMd: Color,
    val band: Color,
    val bandLine: Color,
)
