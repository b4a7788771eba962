/*
 * Turns one selected ThemeSpec into two color sets for composables: a Material3 ColorScheme for
 * standard components and an AppPalette for the app's own roles. OrchestratusTheme reads the
 * system dark setting, picks the matching group and looks up the numbered theme, falling back to
 * that group's first entry. Both color sets are then built from that same spec. The palette sits
 * in a static composition local that appColors reads; outside OrchestratusTheme it falls back to
 * the first light theme's palette. The lookup and that fallback call first() on a group, which
 * throws if the group is empty, so each group needs at least one theme.
 */
package com.ixvavo.orchestratus.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/** All app themes: the light group followed by the dark group. */
val allThemes: List<ThemeSpec> = lightThemes + darkThemes

/** Look up a theme by its number within the dark or light group, falling back to the group's first theme. */
fun themeByNumber(number: Int, dark: Boolean): ThemeSpec =
    (if (dark) darkThemes else lightThemes).let { group -> group.firstOrNull { it.number == number } ?: group.first() }

/** Map a [ThemeSpec] onto the Material3 [ColorScheme] (drives default components). */
private fun schemeOf(spec: ThemeSpec): ColorScheme =
    if (spec.dark) {
        // Several Material roles reuse spec colors instead of having their own: surface equals
        // background, onSecondary and onTertiary reuse onPrimary, and outline reuses
        // onSurfaceVariant. The four error colors are fixed per mode and ignore the spec.
        darkColorScheme(
            primary = spec.primary,
            onPrimary = spec.onPrimary,
            primaryContainer = spec.primaryContainer,
            onPrimaryContainer = spec.onPrimaryContainer,
            secondary = spec.secondary,
            onSecondary = spec.onPrimary,
            secondaryContainer = spec.secondaryContainer,
            onSecondaryContainer = spec.onSecondaryContainer,
            tertiary = spec.tertiary,
            onTertiary = spec.onPrimary,
            background = spec.background,
            onBackground = spec.onBackground,
            surface = spec.background,
            onSurface = spec.onBackground,
            surfaceVariant = spec.surfaceVariant,
            onSurfaceVariant = spec.onSurfaceVariant,
            error = Color(0xFFFF8A80),
            onError = Color(0xFF3A0906),
            errorContainer = Color(0xFF4A1414),
            onErrorContainer = Color(0xFFFFDAD6),
            outline = spec.onSurfaceVariant,
            outlineVariant = spec.outlineVariant,
        )
    } else {
        // Uses exactly the same role mapping as the dark branch; only the fixed error colors
        // differ, and they are chosen for light backgrounds.
        lightColorScheme(
            primary = spec.primary,
            onPrimary = spec.onPrimary,
            primaryContainer = spec.primaryContainer,
            onPrimaryContainer = spec.onPrimaryContainer,
            secondary = spec.secondary,
            onSecondary = spec.onPrimary,
            secondaryContainer = spec.secondaryContainer,
            onSecondaryContainer = spec.onSecondaryContainer,
            tertiary = spec.tertiary,
            onTertiary = spec.onPrimary,
            background = spec.background,
            onBackground = spec.onBackground,
            surface = spec.background,
            onSurface = spec.onBackground,
            surfaceVariant = spec.surfaceVariant,
            onSurfaceVariant = spec.onSurfaceVariant,
            error = Color(0xFFC62828),
            onError = Color(0xFFFFFFFF),
            errorContainer = Color(0xFFFFE1E1),
            onErrorContainer = Color(0xFF7A1414),
            outline = spec.onSurfaceVariant,
            outlineVariant = spec.outlineVariant,
        )
    }

/** Derive the full semantic palette from the selected [ThemeSpec]. */
private fun paletteOf(spec: ThemeSpec): AppPalette = AppPalette(
    spec.band,
    spec.bandLine,
    spec.onBackground,
    spec.onSurfaceVariant,
    spec.plateRead,
    spec.plateEdit,
    spec.plateEditMd,
    if (spec.dark) Color(0xFF7FC784) else Color(0xFF2E7D32),
    Color(if (spec.dark) 0x66F0D264 else 0x66FFD24D),
    Color(if (spec.dark) 0xCCF0B44E else 0xCCFFB300),
    Color(if (spec.dark) 0xFFB8BCC2 else 0xFF6E6E6E),
    spec.background,
    spec.onBackground.copy(alpha = if (spec.dark) 0.1f else 0.07f),
    Color(0xFF2E7D32),
    Color(0xFFFFFFFF),
    Color(if (spec.dark) 0xFF4A3F1F else 0xFFFFF3CD),
    Color(if (spec.dark) 0xFFF0D264 else 0xFF6B5200),
    if (spec.dark) Color(0xFF7FC784) else Color(0xFF2E7D32),
    Color(0xFFEAB308),
    Color(if (spec.dark) 0xFFFF8A65 else 0xFFDB4A14),
    Color(if (spec.dark) 0xFFFF8A80 else 0xFFC62828),
    if (spec.dark) Color(0xFF7FC784) else Color(0xFF2FA84F),
    if (spec.dark) Color(0xFF7FC784) else Color(0xFF2E7D32),
    Color(0xFFF2B01E),
    Color(if (!spec.dark) 0xFF43A047 else 0xFF7FC784),
)

/**
 * This default applies when appColors runs outside OrchestratusTheme, for example in a preview.
 * Because the local is static, providing a new palette recomposes the whole provided subtree
 * instead of tracking individual reads.
 */
private val LocalAppPalette: ProvidableCompositionLocal<AppPalette> =
    staticCompositionLocalOf { paletteOf(lightThemes.first()) }

/** Access the design-system palette from any composable. */
@Composable
fun appColors(): AppPalette = LocalAppPalette.current

/**
 * Adaptive theme: follows the device light/dark mode automatically.
 *  - light mode → the light theme numbered [lightNumber]
 *  - dark mode  → the dark theme numbered [darkNumber]
 */
@Composable
fun OrchestratusTheme(
    lightNumber: Int = 1,
    darkNumber: Int = 21,
    content: @Composable () -> Unit,
) {
    // The system setting is read during composition, so switching device dark mode recomposes here
    // and selects the other group.
    val inDark = isSystemInDarkTheme()
    // Only the number for the current mode is used. For example, in dark mode with darkNumber 21,
    // the dark group is searched for number 21, and if no theme has it, the first dark theme is
    // used; lightNumber is ignored.
    val spec = themeByNumber(if (inDark) darkNumber else lightNumber, dark = inDark)
    // The palette is provided around MaterialTheme, so content sees an AppPalette and a
    // ColorScheme built from the same spec.
    CompositionLocalProvider(LocalAppPalette provides paletteOf(spec)) {
        // Custom components read appColors(), while stock Material components read this scheme.
        MaterialTheme(colorScheme = schemeOf(spec), content = content)
    }
}
