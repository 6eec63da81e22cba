package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.ApiClient

internal suspend fun AppViewModel.checkForUpdate(api: ApiClient, manual: Boolean) {
    runCatching { api.androidApp() }.onSuccess { d ->
        // 2204 és el versionCode d'aquesta compilació.
        _update.value = if (d.versionCode > 2204) {
            UpdateState.Available(d.versionName, d.apkUrl, d.sha256)
        } else {
            UpdateState.UpToDate
        }
    }.onFailure {
        // Only a manual check publishes Failed; an automatic check that fails leaves the previous
        // update state untouched.
        if (manual) _update.value = UpdateState.Failed
    }
}
