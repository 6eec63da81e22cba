@file:JvmName("AppStateKt")

package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.ui.theme.ThemePreference

// Mapeig del text de la preferència a [ThemePreference]; qualsevol altre valor és SYSTEM.
fun String.toThemePreference(): ThemePreference = when (this) {
    "light" -> ThemePreference.LIGHT
    "dark" -> ThemePreference.DARK
    else -> ThemePreference.SYSTEM
}
