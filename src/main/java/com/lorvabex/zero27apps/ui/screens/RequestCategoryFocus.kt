/*
 * Moves input focus to the category search field through its FocusRequester.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal fun requestCategoryFocus(categorySearchFocus: FocusRequester) {
    categorySearchFocus.requestFocus()
}
