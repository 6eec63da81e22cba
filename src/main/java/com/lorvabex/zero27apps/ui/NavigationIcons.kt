/*
 * Holds composable lambdas that draw filled Material icons for passing as icon content.
 */
package com.lorvabex.zero27apps.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object NavigationIcons {
    /**
     * A null content description marks each icon decorative for accessibility.
     */
    val settings: @Composable () -> Unit = { Icon(Icons.Filled.Settings, null) }
    val home: @Composable () -> Unit = { Icon(Icons.Filled.Home, null) }
}
