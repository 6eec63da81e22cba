package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.FcmRegistrar
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.ServerUrl
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.widget.OweWidget
import com.lorvabex.zero27apps.widget.WidgetSnapshotStore
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = PrefsStringStore(application)
    private val instanceStore = InstanceStore(prefs)
    private val _instances = MutableStateFlow(instanceStore.known())
    private val sessionStore = EncryptedStringStore.create(application)
    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    /**
     * The lambda reads the client field each time it runs, so invitation calls see the client from
     * the latest boot, or null after an instance switch.
     */
    private val inviteStore = InviteMembersStore(viewModelScope) { client }

    private var client: ApiClient? = null
    private var supabase: SupabaseClient? = null
    private var pendingLink: InvitationLink? = null

    /** Clear the widget snapshot and render the empty widget state right away. */
    private suspend fun clearWidget() {
        val context = getApplication<Application>()
        WidgetSnapshotStore(context).clear()
        // A failed widget refresh is ignored so it can't abort the instance switch that calls
        // this.
        runCatching { OweWidget().updateAll(context) }
    }

    /** Persist a UI-prefs change to the backend profile. */
    fun updateProfile(theme: String? = null, locale: String? = null) {
        val client = client ?: return
        // Both values are captured now; nothing is sent unless a client exists and the user is
        // signed in.
        val signedIn = (_state.value as? AppState.SignedIn) ?: return
        viewModelScope.launch {
            updateProfileRequest(client, locale, theme, this@AppViewModel, signedIn)
        }
    }

    /** Load this member's invitation links. */
    fun loadInvitations() = inviteStore.load()

    /** Create a new invitation link. */
    fun createInviteLink() = inviteStore.createLink()

    /** Present an existing link for sharing, without creating anything. */
    fun revealInvitationLink(id: String) = inviteStore.revealLink(id)

    fun dismissShareLink() = inviteStore.dismissShareLink()

    fun revokeFromShareLink(id: String) = inviteStore.revokeFromDialog(id)

    fun consumeInviteError() = inviteStore.consumeError()

    fun revokeInvitation(id: String) = inviteStore.revoke(id)

    /** Request a larger invitation allocation. */
    fun requestQuota(amount: Int, reason: String?) = inviteStore.request(amount, reason)

    fun cancelRequest(id: String) = inviteStore.cancelRequest(id)

    /** Start a device-join code session. */
    fun createJoinCode() = inviteStore.createJoinCode()

    fun stopJoinCode() = inviteStore.stopJoinCode()

    /** Add [raw] to the switchable instance list without switching to it. Returns the
     *  normalized URL, or null if it isn't a valid origin. */
    fun rememberInstance(raw: String): String? {
        val normalized = ServerUrl.normalize(raw, allowAnyHttp = true) ?: return null
        instanceStore.remember(normalized)
        _instances.value = instanceStore.known()
        return normalized
    }

    /** Remove a non-active domain from the switchable list. The active instance can't be
     *  removed. Returns whether it was removed. */
    fun forgetInstance(url: String): Boolean {
        if (url == instanceStore.current()) return false
        instanceStore.forget(url)
        _instances.value = instanceStore.known()
        return true
    }

    /** Point the app at a different instance. Tears down the current session and
     *  client, switches the stored backend, and re-boots. Returns
     *  false if [raw] isn't a valid origin. */
    fun changeInstance(raw: String): Boolean {
        val url = ServerUrl.normalize(raw, allowAnyHttp = true) ?: return false
        viewModelScope.launch {
            // Revoke this device on the current backend before tearing down.
            val registrar = FcmRegistrar(getApplication())
            // This must run while the old client still exists, before it is closed. A failed
            // revoke does not stop the switch.
            registrar.deviceId()?.let { runCatching { client?.revokeOwnDevice(it) } }
            registrar.forgetLocalDevice()
            // Sign out of the old backend locally and forget its session
            // before switching the store to the new domain.
            runCatching { supabase?.auth?.signOut(SignOutScope.LOCAL) }
            // The old session is cleared before the new URL is saved, so it is never restored
            // against the new backend.
            sessionStore.clear()
            // The widget reflects the previous instance/account; reset it to the empty state.
            clearWidget()
            // Clear the restored in-app location.
            prefs.remove("shell.location")
            client?.close()
            client = null
            supabase = null
            instanceStore.save(url)
            _instances.value = instanceStore.known()
            boot()
        }
        // This returns before the switch finishes, because the teardown and boot run in the
        // launched coroutine.
        return true
    }

    /** Re-runs startup unless an invitation is pending; a pending invitation
     *  always ends on the invite screen, even if startup fails. */
    private suspend fun boot() {
        // While an invitation is pending, startup is skipped and the state is left as it is.
        if (pendingLink != null) return
        _state.value = AppState.Loading
        try {
            bootInternal()
        } finally {
            // This is read after startup, so a link set during bootInternal is also honoured. The
            // finally block also applies it when bootInternal throws.
            val link = pendingLink
            // An existing NeedsInvite state is kept rather than replaced.
            if (link != null && _state.value !is AppState.NeedsInvite) {
                _state.value = AppState.NeedsInvite(link)
            }
        }
    }

    private companion object
}
