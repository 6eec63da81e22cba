package com.lorvabex.zero27apps.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color

/** Acento de un módulo por nombre de paleta. */
fun moduleAccent(name: String?): Color = when (name?.lowercase()) {
    "blue" -> Color(0xFF1D4ED8)
    "indigo" -> Color(0xFF4338CA)
    "teal" -> Color(0xFF0F766E)
    "rose" -> Color(0xFFBE123C)
    "green" -> Color(0xFF15803D)
    "amber" -> Color(0xFFB45309)
    "orange" -> Color(0xFFC2410C)
    "violet" -> Color(0xFF6D28D9)
    "slate" -> Color(0xFF334155)
    else -> Color(0xFF0F7A63)
}

/**
 * Provee una paleta con el acento del módulo. El resto de paleta
 * (superficies, bordes, textos) es el global.
 */
@Composable
fun ModuleTheme(colorName: String?, content: @Composable () -> Unit) {
    // Only three fields change; the rest comes from the enclosing provider.
    val base = LocalPalette.current
    // A null or unknown name gets the default accent.
    val accent = moduleAccent(colorName)
    // Text on the accent uses the base background color, and success-subtle becomes a 12% tint of
    // the module accent instead of the global success color.
    CompositionLocalProvider(
        LocalPalette provides base.copy(
            accent = accent,
            accentForeground = base.background,
            successSubtle = accent.copy(alpha = 0.12f),
        ),
        content = content,
    )
}
