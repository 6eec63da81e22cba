package com.lorvabex.zero27apps.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.ui.i18n.Strings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Closes the open module and shows the "action soon" snackbar. */
class LaunchActionSoonSnackbar(
    private val scope: CoroutineScope,
    private val openModule: MutableState<String?>,
    private val snackbar: SnackbarHostState,
    private val strings: Strings,
) { suspend operator fun invoke() {
    // Close the open module, then show the action-soon snackbar.
    openModule.value = null
    // Launched in scope so invoke returns at once; the module is already closed when the snackbar
    // shows.
    scope.launch { snackbar.showSnackbar(strings.actionSoon) }
} }
