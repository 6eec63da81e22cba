/*
 * Shows strings.actionSoon on the snackbar host; invoking it suspends until the snackbar is
 * dismissed, so it must run in a coroutine.
 */
package com.lorvabex.zero27apps.ui

import androidx.compose.material3.SnackbarHostState
import com.lorvabex.zero27apps.ui.i18n.Strings

class ShowActionSoonSnackbarSecond(
    private val snackbar: SnackbarHostState,
    private val strings: Strings,
) {
    suspend operator fun invoke() {
        snackbar.showSnackbar(strings.actionSoon)
    }
}
