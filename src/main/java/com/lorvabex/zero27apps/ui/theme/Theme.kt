/*
 * Works out whether the UI is light or dark from a ThemePreference and picks the matching palette
 * from Tokens. It then shares that palette with every composable below it, both through its own
 * composition locals and through a Material 3 theme. Zero27AppsTheme is the entry point. It
 * computes one dark flag, uses it to choose both the palette and the colour-scheme builder, and
 * provides the locals before MaterialTheme wraps the content. Composables inside can read
 * LocalPalette for custom colours, while appGradient and previewColor take a palette passed in
 * directly.
 */
package com.lorvabex.zero27apps.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.text.selection.LocalTextSelectionColors
import androidx.compose.foundation.text.selection.TextSelectionColors
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp

/**
 * These defaults are used only when the locals are read outside Zero27AppsTheme. Because the
 * locals are static, a new provided value recomposes the whole provided subtree.
 */
val LocalPalette = staticCompositionLocalOf { Tokens.light }
val LocalIsDark = staticCompositionLocalOf { false }

/**
 * Built once and shared by every theme instance. Only these five styles are resized. For example,
 * bodyLarge becomes 20.sp, and all other styles keep the Material defaults.
 */
private val appTypography = Typography().run {
    copy(
        titleLarge = titleLarge.copy(fontSize = 26.sp),
        bodyLarge = bodyLarge.copy(fontSize = 20.sp),
        bodyMedium = bodyMedium.copy(fontSize = 18.sp),
        bodySmall = bodySmall.copy(fontSize = 16.sp),
        labelSmall = labelSmall.copy(fontSize = 14.sp),
    )
}

/**
 * Roles not set here keep the light defaults. onSecondary reuses primaryForeground because the
 * palette has no separate foreground for accent.
 */
private fun lightScheme(palette: Palette) = lightColorScheme(
    primary = palette.primary,
    onPrimary = palette.primaryForeground,
    secondary = palette.accent,
    onSecondary = palette.primaryForeground,
    background = palette.background,
    onBackground = palette.foreground,
    surface = palette.surface,
    onSurface = palette.foreground,
    surfaceVariant = palette.muted,
    onSurfaceVariant = palette.mutedForeground,
    error = palette.destructive,
    onError = palette.destructiveForeground,
    outline = palette.border,
)

/**
 * Same mapping as lightScheme. Only the builder differs, so roles not set here take dark defaults.
 */
private fun darkScheme(palette: Palette) = darkColorScheme(
    primary = palette.primary,
    onPrimary = palette.primaryForeground,
    secondary = palette.accent,
    onSecondary = palette.primaryForeground,
    background = palette.background,
    onBackground = palette.foreground,
    surface = palette.surface,
    onSurface = palette.foreground,
    surfaceVariant = palette.muted,
    onSurfaceVariant = palette.mutedForeground,
    error = palette.destructive,
    onError = palette.destructiveForeground,
    outline = palette.border,
)

/**
 * Wrap screen content in this function so that both LocalPalette and MaterialTheme.colorScheme
 * come from the same palette.
 */
@Composable
fun Zero27AppsTheme(
    preference: ThemePreference = ThemePreference.SYSTEM,
    content: @Composable () -> Unit,
) {
    val dark = when (preference) {
        // Reads the system setting during composition, so a system theme change takes effect when
        // this recomposes.
        ThemePreference.SYSTEM -> isSystemInDarkTheme()
        ThemePreference.LIGHT -> false
        ThemePreference.DARK -> true
    }
    // A single flag chooses both the palette and the scheme builder, so they always agree.
    val palette = if (dark) Tokens.dark else Tokens.light
    // Text selection uses accent for the handles and accent at 30% alpha for the highlighted
    // background.
    CompositionLocalProvider(
        LocalPalette provides palette,
        LocalIsDark provides dark,
        LocalTextSelectionColors provides TextSelectionColors(
            handleColor = palette.accent,
            backgroundColor = palette.accent.copy(alpha = 0.3f)
        )
    ) {
        // Placed inside the provider so that content sees the custom locals and the Material theme
        // together.
        MaterialTheme(
            colorScheme = if (dark) darkScheme(palette) else lightScheme(palette),
            typography = appTypography,
            content = content,
        )
    }
}

/** Vertical backdrop gradient: an accent tint at the top fading into the background. */
fun appGradient(palette: Palette): Brush = Brush.verticalGradient(
    colorStops = arrayOf(
        0f to palette.accent.copy(alpha = 0.24f),
        0.45f to palette.background,
        1f to palette.background,
    )
)

/** Accent colour of the palette, used for previews. */
fun previewColor(palette: Palette): Color = palette.accent
