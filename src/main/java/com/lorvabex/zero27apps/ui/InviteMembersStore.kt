/*
 * Holds the state behind an invitation screen in three independent flows: the main list state, the
 * join-code state and the share-link dialog. Each action reads the client from the api provider
 * and quietly does nothing when it returns null, then launches its network call in the given
 * scope. Mutations that succeed trigger a background refetch, which rebuilds the whole main state.
 * Failures are mapped to error enums and written into the relevant flow, while coroutine
 * cancellation is always rethrown so it propagates.
 */
package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Owns the state for the "Invite members" screen: the member's invitation links, quota and
 * requests, plus the admin invitation requests when the member is an admin, the join code and
 * the share-link dialog. No backstack mutation — plain state + callbacks.
 */
class InviteMembersStore(
    private val scope: CoroutineScope,
    private val api: () -> ApiClient?,
    /** Whether the member is an admin; only then are admin invitation requests loaded. */
    private val isAdmin: () -> Boolean,
    private val instanceBase: () -> String,
) {
    /**
     * Replaced wholesale by fetch, so every successful load or reload drops any pending error.
     */
    private val _state = MutableStateFlow(InviteMembersState())
    val state: StateFlow<InviteMembersState> = _state.asStateFlow()

    private val _joinCode = MutableStateFlow(JoinCodeState())
    val joinCode: StateFlow<JoinCodeState> = _joinCode.asStateFlow()

    private val _shareLink = MutableStateFlow<InvitationShareLink?>(null)
    val shareLink: StateFlow<InvitationShareLink?> = _shareLink.asStateFlow()

    fun load() {
        val c = api() ?: return
        // The loading flag is set synchronously, before the coroutine starts, so the screen shows
        // progress at once.
        _state.value = _state.value.copy(loading = true, error = null)
        scope.launch {
            try {
                fetch(c)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A fresh state is built here rather than copied, so a failed load discards
                // previously loaded lists and keeps only the error.
                _state.value = InviteMembersState(error = e.inviteError())
            }
        }
    }

    private suspend fun fetch(c: ApiClient) {
        val mine = c.myInvitations()
        // Only the admin list is allowed to fail quietly, falling back to an empty list; a failure
        // of myInvitations propagates to the caller.
        val requests = if (!isAdmin()) emptyList() else runCatching {
            c.adminInvitationRequests()
        }.getOrDefault(emptyList())
        _state.value = InviteMembersState(
            loading = false,
            quota = mine.quota,
            invitations = mine.invitations,
            invitees = mine.invitees,
            requests = mine.requests,
            adminRequests = requests,
        )
    }

    /** Best-effort refresh after a mutation; failures are ignored. */
    private fun reload() {
        val c = api() ?: return
        // Because it goes through fetch, a successful reload also clears any error currently
        // shown.
        scope.launch { runCatching { fetch(c) } }
    }

    /** Create one invitation link and open the share-link dialog. */
    fun createLink() {
        val c = api() ?: return
        scope.launch {
            try {
                val created = c.createMemberInvitation()
                // invitationId may be null when the response carries no invitation object.
                _shareLink.value = InvitationShareLink(
                    url = instanceBase().trimEnd(*charArrayOf()) + created.path,
                    regenerated = false,
                    loading = false,
                    invitationId = created.invitation?.id,
                )
                // The refetch runs only after the dialog is populated, so the new link shows even
                // if the list refresh fails.
                reload()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(error = e.inviteError())
            }
        }
    }

    /**
     * Reveal an existing invitation link: the link is always rotated and the fresh URL is shown
     * in the same dialog.
     */
    fun revealLink(id: String) {
        val c = api() ?: return
        // The dialog opens in its loading form before the rotation request, so it is visible while
        // the call runs.
        _shareLink.value = InvitationShareLink(loading = true, invitationId = id)
        scope.launch {
            try {
                val created = c.rotateMemberInvitationLink(id)
                _shareLink.value = InvitationShareLink(
                    url = instanceBase().trimEnd(*charArrayOf()) + created.path,
                    regenerated = true,
                    loading = false,
                    invitationId = id,
                )
                reload()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // On failure the half-open dialog is closed and the error moves to the main state
                // instead.
                _shareLink.value = null
                _state.value = _state.value.copy(error = e.inviteError())
            }
        }
    }

    /** Revoke from the share dialog, then dismiss it. */
    fun revokeFromDialog(id: String) {
        // revoke only launches its call, so the dialog closes immediately without waiting; a
        // failure still shows through the main state's error.
        revoke(id)
        _shareLink.value = null
    }

    fun dismissShareLink() {
        _shareLink.value = null
    }

    /** Clears the current error. */
    fun consumeError() {
        _state.value = _state.value.copy(error = null)
    }

    fun revoke(id: String) {
        val c = api() ?: return
        scope.launch {
            try {
                c.revokeMemberInvitation(id)
                reload()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // copy keeps the currently loaded lists visible alongside the error; the same
                // pattern holds for request and cancelRequest.
                _state.value = _state.value.copy(error = e.inviteError())
            }
        }
    }

    fun request(amount: Int, reason: String?) {
        val c = api() ?: return
        scope.launch {
            try {
                c.requestInvitationQuota(amount, reason)
                reload()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(error = e.inviteError())
            }
        }
    }

    fun cancelRequest(id: String) {
        val c = api() ?: return
        scope.launch {
            try {
                c.cancelInvitationRequest(id)
                reload()
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _state.value = _state.value.copy(error = e.inviteError())
            }
        }
    }

    fun createJoinCode() {
        val c = api() ?: return
        _joinCode.value = _joinCode.value.copy(loading = true, error = null)
        scope.launch {
            try {
                val jc = c.createJoinCode()
                // The new state is built from scratch, which clears both loading and error.
                _joinCode.value = JoinCodeState(code = jc.code, path = jc.path, expiresAt = jc.expiresAt)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                // A failure replaces any earlier code, leaving only the error.
                _joinCode.value = JoinCodeState(error = e.joinCodeError())
            }
        }
    }

    fun stopJoinCode() {
        _joinCode.value = JoinCodeState()
    }

    private fun Exception.inviteError(): InviteMembersError {
        // Network failures win over API codes: an exception whose direct cause is an IOException
        // maps to NETWORK even if it is itself an ApiException.
        if (this is IOException || cause is IOException) return InviteMembersError.NETWORK
        // For example, an ApiException with code "rate_limited" and no IO cause yields
        // RATE_LIMITED; any other code yields GENERIC.
        if ((this as? ApiException)?.code == "rate_limited") return InviteMembersError.RATE_LIMITED
        if ((this as? ApiException)?.code == "invitation_quota_exhausted") return InviteMembersError.QUOTA
        return InviteMembersError.GENERIC
    }

    /**
     * Same mapping as inviteError but into the join-code enum; the two API codes are distinct, so
     * their check order does not change the result.
     */
    private fun Exception.joinCodeError(): InviteJoinError {
        if (this is IOException || cause is IOException) return InviteJoinError.NETWORK
        if ((this as? ApiException)?.code == "invitation_quota_exhausted") return InviteJoinError.QUOTA_EXHAUSTED
        if ((this as? ApiException)?.code == "rate_limited") return InviteJoinError.RATE_LIMITED
        return InviteJoinError.GENERIC
    }
}
