package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.ApiClient
import java.util.concurrent.CancellationException

private suspend fun AppViewModel.startMigration(api: ApiClient) {
    try {
        val issued = api.createDeviceTransfer()
        _migration.value =
            MigrationState(
                token = issued.token,
                transferId = issued.transfer.id,
                expiresAt = issued.transfer.expiresAt,
            )
        // State is published before watching starts, so the token is visible while watchMigration
        // runs.
        watchMigration(api, issued.transfer.id)
    } catch (e: Exception) {
        // Cancellation is rethrown so it is never shown as a migration error.
        if (e is CancellationException) throw e
        _migration.value =
            MigrationState(
                error =
                    if (isNetworkFailure(e)) MigrationError.NETWORK else MigrationError.GENERIC,
            )
    }
}
