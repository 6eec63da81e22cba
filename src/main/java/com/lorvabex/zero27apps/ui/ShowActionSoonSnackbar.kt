/*
 * Shows strings.actionSoon on the snackbar host, suspending until that snackbar is dismissed.
 */
package com.lorvabex.zero27apps.ui

import androidx.compose.material3.SnackbarHostState
import com.lorvabex.zero27apps.ui.i18n.Strings

class ShowActionSoonSnackbar(private val snackbar: SnackbarHostState, private val strings: Strings) {
    suspend operator fun invoke() { snackbar.showSnackbar(strings.actionSoon) }
}
