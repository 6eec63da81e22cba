package com.lorvabex.zero27apps.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/**
 * Empty composable content for a sheet column.
 */
internal val emptyColumnContent: @Composable ColumnScope.() -> Unit = { /* no-op */ }
