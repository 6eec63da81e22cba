package com.lorvabex.zero27apps.ui.theme

/** User-selectable appearance. */
enum class ThemePreference { SYSTEM, LIGHT, DARK }
