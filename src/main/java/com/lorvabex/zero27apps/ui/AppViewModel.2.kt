package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private companion object

    private var bootJob: Job? = null
    private var client: ApiClient? = null
    private var supabase: SupabaseClient? = null
    private val _state = MutableStateFlow<AppState>(AppState.Loading)

    // ---------------------------------------------------------------------
    // Invitations. Links arriving while a session is live ask before
    // switching accounts.
    // ---------------------------------------------------------------------

    private val _invite = MutableStateFlow(InviteState())
    private var pendingLink: InvitationLink? = null

    /** A link arriving with a stored session asks first; otherwise the
     *  invite preview opens directly. */
    private fun handleInvite(link: InvitationLink) {
        // Any boot still running is cancelled before the invitation decides the state.
        bootJob?.cancel()
        // takeIf yields null when no session is stored, so only a live session leads to the
        // confirmation; otherwise the invite opens directly.
        val displaced = _state.value.takeIf { hasStoredSession() }
        if (displaced != null) {
            pendingLink = link
            // The account that would be replaced, shown in the confirmation.
            val name = supabase?.auth?.currentUserOrNull()?.email
                ?: (displaced as? AppState.SignedIn)?.user?.displayName ?: ""
            viewModelScope.launch {
                // A failed preview leaves it null here, and the confirmation is still shown with
                // the account name.
                val preview = runCatching {
                    publicApi(link.instance).use { it.invitationPreview(link.token) }
                }.getOrNull()
                _invite.value = InviteState(preview = preview, currentAccount = name)
            }
            return
        }
        openInvite(link)
    }

    /** The user kept the invitation: end the current session, then open the
     *  held invitation. */
    fun confirmInviteSwitch() {
        val link = pendingLink ?: return
        viewModelScope.launch {
            // The session ends before the invitation opens, so the invite never sits alongside the
            // old account.
            endSession(revoked = false)
            openInvite(link)
        }
    }

    private fun openInvite(link: InvitationLink) {
        // Set again here so retryInvitePreview also works when the link opened directly without
        // confirmation.
        pendingLink = link
        _invite.value = InviteState(loading = true)
        _state.value = AppState.NeedsInvite(link)
        // The preview comes from the invitation's own instance through a
        // throwaway client, closed after the fetch.
        viewModelScope.launch {
            try {
                val preview = publicApi(link.instance).use { it.invitationPreview(link.token) }
                _invite.value = InviteState(preview = preview)
            } catch (e: ApiException) {
                _invite.value = InviteState(error = inviteError(e))
            } catch (ce: CancellationException) {
                // Rethrown so a cancelled fetch is not reported as a GENERIC error.
                throw ce
            } catch (_: Exception) {
                // Failure without an API error: still reported as an error.
                _invite.value = InviteState(error = InviteError.GENERIC)
            }
        }
    }

    /** Retries the preview fetch for the held invitation. */
    fun retryInvitePreview() {
        val link = pendingLink ?: return
        _invite.value = InviteState(loading = true)
        viewModelScope.launch {
            try {
                val preview = publicApi(link.instance).use { it.invitationPreview(link.token) }
                _invite.value = InviteState(preview = preview)
            } catch (e: ApiException) {
                _invite.value = InviteState(error = inviteError(e))
            } catch (ce: CancellationException) {
                throw ce
            } catch (_: Exception) {
                _invite.value = InviteState(error = InviteError.GENERIC)
            }
        }
    }

    /** Abandons the held invitation and refreshes. */
    fun cancelInvite() {
        // With the link cleared, confirmInviteSwitch and retryInvitePreview become no-ops.
        pendingLink = null
        _invite.value = InviteState()
        refresh()
    }

    // ---------------------------------------------------------------------
    // Migration.
    // ---------------------------------------------------------------------

    private val _migration = MutableStateFlow(MigrationState())
    private var migrationWatchJob: Job? = null

    /** Starts the migration when signed in, replacing any running watch. */
    fun startMigration() {
        val c = client ?: return
        if (_state.value !is AppState.SignedIn) return
        // The previous watch is cancelled before the state is marked active, so two watches never
        // run at once.
        migrationWatchJob?.cancel()
        _migration.value = _migration.value.copy(active = true)
        viewModelScope.launch {
            com.lorvabex.zero27apps.sync.runMigration(c, this@AppViewModel)
        }
    }

}
