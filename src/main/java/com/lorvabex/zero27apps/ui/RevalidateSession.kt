package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException

private suspend fun AppViewModel.revalidateSession(api: ApiClient) {
    try {
        api.me()
    } catch (e: ApiException) {
        // Els errors de l'API s'ignoren.
    } finally {
        // Reset in finally so the flag clears even when the call is cancelled or throws a non-API
        // error.
        revalidating = false
    }
}
