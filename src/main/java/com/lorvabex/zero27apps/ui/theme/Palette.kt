package com.lorvabex.zero27apps.ui.theme

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb

/**
 * Paleta de diseño: colores de superficie, texto, estado y acento. El acento
 * se sobreescribe por módulo en `ModuleTheme`.
 */
data class Palette(
    val background: Color,
    val surface: Color,
    val muted: Color,
    val mutedForeground: Color,
    val foreground: Color,
    val primary: Color,
    val primaryForeground: Color,
    val accent: Color,
    val accentForeground: Color,
    val brand: Color,
    val border: Color,
    val destructive: Color,
    val destructiveForeground: Color,
    val success: Color,
    val successSubtle: Color,
    val warning: Color,
    val android: Color,
    val androidForeground: Color,
) {
    /** Mapa nombre de token → color ARGB. */
    fun argb(): Map<String, Int> = mapOf(
        "background" to background.toArgb(),
        "surface" to surface.toArgb(),
        "muted" to muted.toArgb(),
        "muted-foreground" to mutedForeground.toArgb(),
        "foreground" to foreground.toArgb(),
        "primary" to primary.toArgb(),
        "primary-foreground" to primaryForeground.toArgb(),
        "accent" to accent.toArgb(),
        "accent-foreground" to accentForeground.toArgb(),
        "brand" to brand.toArgb(),
        "border" to border.toArgb(),
        "destructive" to destructive.toArgb(),
        "destructive-foreground" to destructiveForeground.toArgb(),
        "success" to success.toArgb(),
        "success-subtle" to successSubtle.toArgb(),
        "warning" to warning.toArgb(),
        "android" to android.toArgb(),
        "android-foreground" to androidForeground.toArgb(),
    )
}
