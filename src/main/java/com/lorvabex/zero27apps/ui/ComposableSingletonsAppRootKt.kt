package com.lorvabex.zero27apps.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

/**
 * Icon lambdas are held once here instead of being rebuilt on each composition; a null description
 * marks them decorative.
 */
internal object ComposableSingletonsAppRootKt {
    val lambda1478265861: @Composable () -> Unit = { Icon(Icons.Filled.Settings, null) }
    val lambda_neg1048834755: @Composable () -> Unit = { Icon(Icons.Filled.Home, null) }
}
