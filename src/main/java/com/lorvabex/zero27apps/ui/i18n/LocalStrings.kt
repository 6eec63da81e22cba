package com.lorvabex.zero27apps.ui.i18n

import androidx.compose.runtime.staticCompositionLocalOf

/** The string table of the user's language; AppRoot provides it. */
val LocalStrings = staticCompositionLocalOf { AppStrings.forLanguage(null) }
