package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.MigrationLink
import com.lorvabex.zero27apps.data.ApiClient
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private var bootJob: Job? = null

    private val instanceStore = InstanceStore(application)

    private val sessionStore = EncryptedStringStore(application)

    private val _state = MutableStateFlow<AppState>(AppState.Loading)

    // --- Migration -----------------------------------------------------------

    private val _migration = MutableStateFlow(MigrationState())

    private var migrationWatchJob: Job? = null

    /**
     * Polls the transfer status every two seconds until it leaves "pending"; once the transfer
     * has been used, the local session is ended as revoked.
     */
    private fun watchMigration(client: ApiClient, id: String) {
        // Only one status poll runs at a time; a new watch replaces any earlier one.
        migrationWatchJob?.cancel()
        migrationWatchJob = viewModelScope.launch {
            while (true) {
                delay(2000)
                // A failed request yields null and the loop retries after the next delay instead
                // of stopping.
                val r = runCatching { client.deviceTransferStatus(id) }.getOrNull()
                if (r != null) {
                    _migration.value = _migration.value.copy(state = r.state)
                    if (r.state != "pending") {
                        // Any other final state ends polling but keeps the local session.
                        if (_migration.value.state == "used") {
                            // Cleared before ending the session so the reference no longer points
                            // at this finishing poll.
                            migrationWatchJob = null
                            endSession(revoked = true)
                        }
                        break
                    }
                }
            }
        }
    }

    /** Cancels any running status poll and resets the migration state. */
    fun stopMigration() {
        migrationWatchJob?.cancel()
        migrationWatchJob = null
        _migration.value = MigrationState()
    }

    /**
     * Handles a migration link given as text. A link for another server asks for confirmation;
     * one for the current server proceeds directly (or rejects an already signed-in device).
     * Returns `false` if [raw] is not a migration link at all.
     */
    fun onMigrationLink(raw: String): Boolean {
        val link = MigrationLink.parse(raw) ?: return false
        beginMigration(link)
        return true
    }

    /** Handles a migration link read from a scanned QR code. */
    fun onScannedMigration(link: MigrationLink) = beginMigration(link)

    private fun beginMigration(link: MigrationLink) {
        if (hasStoredSession()) {
            // The link is kept with the error, so the rejected link stays available alongside it.
            _migration.value = MigrationState(pendingLink = link, error = MigrationError.SIGNED_IN)
            return
        }
        if (link.instance != instanceStore.current()) {
            _migration.value = MigrationState(pendingLink = link, sourceName = link.instance)
            return
        }
        // Only the same-server path cancels startup here; a cross-server link waits for
        // confirmation first.
        bootJob?.cancel()
        acceptMigration(link)
    }

    /** The user confirmed the cross-server migration: redeem the pending link. */
    fun confirmMigrationLink() {
        val link = _migration.value.pendingLink ?: return
        // Cleared before redeeming so a repeated confirm finds no pending link and returns.
        _migration.value = MigrationState()
        acceptMigration(link)
    }

    /** True if the app is signed in or a session is stored; a failing store read counts as none. */
    private fun hasStoredSession(): Boolean =
        _state.value is AppState.SignedIn || runCatching { sessionStore.load() != null }.getOrDefault(false)

    private companion object
}
