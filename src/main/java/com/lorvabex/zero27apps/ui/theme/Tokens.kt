/*
 * Defines the two fixed palettes that Zero27AppsTheme switches between, plus a separate list of
 * chart colours that is the same in both modes. Each palette is built positionally from 18
 * colours, so the two lists line up slot for slot.
 */
package com.lorvabex.zero27apps.ui.theme

import androidx.compose.ui.graphics.Color

/** Light and dark colour palettes. */
object Tokens {

    /**
     * The arguments are positional, and every parameter is a Color. Reordering the Palette
     * parameters would therefore silently move colours to other roles without any compile error.
     */
    val light = Palette(
        Color(0xFFF6F7F8),
        Color(0xFFFFFFFF),
        Color(0xFFECEEF0),
        Color(0xFF5B6472),
        Color(0xFF171A1C),
        Color(0xFF171A1C),
        Color(0xFFFFFFFF),
        Color(0xFF09795F),
        Color(0xFFFFFFFF),
        Color(0xFF0F9B7D),
        Color(0xFFE3E5E8),
        Color(0xFFBE123C),
        Color(0xFFFFFFFF),
        Color(0xFF15803D),
        Color(0xFFE4F8EC),
        Color(0xFFB93815),
        Color(0xFF3DDC84),
        Color(0xFF073042),
    )

    /**
     * Keep this list in the same slot order as light. Its last two entries are identical to those
     * in light, so those slots look the same in both modes.
     */
    val dark = Palette(
        Color(0xFF08090A),
        Color(0xFF0E0F11),
        Color(0xFF1A1B1E),
        Color(0xFF8A8F98),
        Color(0xFFF7F8F8),
        Color(0xFFF7F8F8),
        Color(0xFF08090A),
        Color(0xFF1CC29F),
        Color(0xFF05231C),
        Color(0xFF1CC29F),
        Color(0xFF1E1F20),
        Color(0xFFFB7185),
        Color(0xFF2A0A10),
        Color(0xFF4ADE80),
        Color(0xFF102318),
        Color(0xFFFF8A5C),
        Color(0xFF3DDC84),
        Color(0xFF073042),
    )
}

/** Colours for chart series. */
val ChartSeries: List<Color> = listOf(
    Color(0xFF3B82F6),
    Color(0xFF8B5CF6),
    Color(0xFFF59E0B),
    Color(0xFFEC4899),
)
