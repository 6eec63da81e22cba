package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.PatchMeRequest

private suspend fun AppViewModel.updateProfile(
    api: ApiClient,
    locale: String,
    theme: String,
    current: AppState.SignedIn,
) {
    try {
        val user = api.patchMe(PatchMeRequest(locale = locale, theme = theme))
        // Builds on the caller's snapshot, so any state change made after it was taken is
        // overwritten.
        _state.value = current.copy(user = user)
    } catch (e: ApiException) {
        // Els errors de l'API s'ignoren.
    }
}
