package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.auth.JoinLink
import com.lorvabex.zero27apps.auth.KeystoreSecretCipher
import com.lorvabex.zero27apps.auth.SessionRefresher
import com.lorvabex.zero27apps.auth.SupabaseFactory
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.update.UpdateThrottle
import com.lorvabex.zero27apps.update.Updater
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = PrefsStringStore(application)
    // Instance is build-time fixed; this is the default instance URL.
    private val instanceStore = InstanceStore(prefs, defaultInstance = "https://027apps.example")
    private val sessionStore = EncryptedStringStore(KeystoreSecretCipher(), prefs, "session")
    private val supabaseFactory = SupabaseFactory(sessionStore)

    private var supabase: SupabaseClient? = null
    private var client: ApiClient? = null
    private var bootJob: Job? = null
    private var migrationWatchJob: Job? = null
    private var pendingLink: InvitationLink? = null
    internal var revalidating = false
    // Set once the first update check of this ViewModel has been launched.
    private var bootCheckDone = false

    private val _state = MutableStateFlow<AppState>(AppState.Loading)
    val state: StateFlow<AppState> = _state.asStateFlow()

    private val _login = MutableStateFlow(LoginState())
    val login: StateFlow<LoginState> = _login.asStateFlow()

    // Downloads, verifies and installs update APKs.
    private val updater = Updater(application)
    // Throttles the automatic update checks; a manual check bypasses it.
    private val updateThrottle = UpdateThrottle(prefs)

    /**
     * Only the stored string "true" masks; a missing or other value leaves privacy off.
     */
    private val _privacyMasked = MutableStateFlow(prefs.get(PRIVACY_KEY) == "true")
    val privacyMasked: StateFlow<Boolean> = _privacyMasked.asStateFlow()

    private val _update = MutableStateFlow<UpdateState>(UpdateState.None)
    val update: StateFlow<UpdateState> = _update.asStateFlow()

    private val _invite = MutableStateFlow(InviteState())
    val invite: StateFlow<InviteState> = _invite.asStateFlow()

    private val _migration = MutableStateFlow(MigrationState())
    val migration: StateFlow<MigrationState> = _migration.asStateFlow()

    // State of the join link being exchanged; drives the inline error when the
    // exchange fails.
    private val _joinLink = MutableStateFlow(JoinLinkState())
    val joinLink: StateFlow<JoinLinkState> = _joinLink.asStateFlow()

    private val inviteStore = InviteMembersStore(
        scope = viewModelScope,
        api = { (_state.value as? AppState.SignedIn)?.let { client } },
        isAdmin = {
            val role = (_state.value as? AppState.SignedIn)?.user?.role
            role == "admin" || role == "super_admin"
        },
        instance = { instanceStore.current() },
    )
    val inviteMembers: StateFlow<InviteMembersState> = inviteStore.state

    val joinCode: StateFlow<JoinCodeState> = inviteStore.joinCode

    val shareLink: StateFlow<InvitationShareLink> = inviteStore.shareLink

    /**
     * A snapshot of the known instances taken at construction.
     */
    private val _instances = MutableStateFlow(instanceStore.known())
    val instances: StateFlow<List<String>> = _instances.asStateFlow()

    // Reads and refreshes the current Supabase Auth session.
    private val sessionRefresher = SessionRefresher(
        currentSession = { supabase?.auth?.currentSessionOrNull() },
        refreshSession = { checkNotNull(supabase) { "no Supabase client" }.auth.refreshCurrentSession() },
    )

    init {
        // Boot starts as soon as the ViewModel is built.
        refresh()
    }

    private val _pushStatus = MutableStateFlow<String?>(null)
    val pushStatus: StateFlow<String?> = _pushStatus.asStateFlow()

    fun checkForUpdate(manual: Boolean = false) {
        // Without an API client no check is made.
        val current = client ?: return
        // A manual check and the first automatic check always run; later
        // automatic checks only run when the throttle allows it.
        val firstBootCheck = !manual && !bootCheckDone
        // The first automatic check skips the throttle. Later automatic checks run only when
        // shouldCheck() allows, and a manual check always runs.
        if (!manual && !firstBootCheck && !updateThrottle.shouldCheck()) return
        // Marked before launching, so a second call made while this check is still running is
        // throttled instead of starting another check.
        bootCheckDone = true
        updateThrottle.markChecked()
        // A manual check shows feedback; the automatic check stays silent.
        if (manual) _update.value = UpdateState.Checking
        viewModelScope.launch {
            checkForUpdateTask(current, this@AppViewModel, forceCheck = manual)
        }
    }

    fun installUpdate() {
        // A no-op unless an update was found; the SHA-256 from that result is what the download
        // must match.
        val available = _update.value as? UpdateState.Available ?: return
        _update.value = UpdateState.Downloading
        updater.downloadAndInstall(
            apkUrl = available.apkUrl,
            instance = instanceStore.current(),
            expectedSha256 = available.sha256,
        ) { result ->
            // Success: the system install prompt is showing; otherwise the update failed.
            _update.value = if (result.isSuccess) UpdateState.Installing else UpdateState.Failed
        }
    }

    /** The authenticated API client, or null if not signed in. */
    fun api(): ApiClient? = client

    fun currentEmail(): String? = supabase?.auth?.currentUserOrNull()?.email

    fun currentInstance(): String = instanceStore.current()

    fun refresh() {
        // Only one boot runs at a time; a newer refresh replaces any boot in progress.
        bootJob?.cancel()
        bootJob = viewModelScope.launch { boot() }
    }

    /** Process an incoming invitation link (deep link or paste). */
    fun onInviteLink(raw: String) {
        // Text that is not an invitation link is ignored.
        val link = InvitationLink.parse(raw) ?: return
        handleInvite(link)
    }

    /**
     * Exchange a scanned/shared `join_link`'s [JoinLink.code] for an invitation
     * token against the link's own instance, then hands it to [handleInvite] as
     * if a raw invitation link had arrived directly. A link for a different
     * instance than the current one is refused before any network call.
     *
     * Returns `false` only when [raw] isn't a `join_link` at all, so the caller
     * can fall through to [onInviteLink]'s own parse logic instead.
     */
    fun onJoinLink(raw: String): Boolean {
        val link = JoinLink.parse(raw) ?: return false
        // Any running boot yields to the join link.
        bootJob?.cancel()
        // Refuse a wrong-instance link before touching the network.
        if (link.crossesInstance(instanceStore.current(), hasStoredSession())) {
            // The result is still true: this was a join link, so the caller must not parse it
            // again as an invitation link.
            _joinLink.value = JoinLinkState(error = JoinLinkError.WRONG_INSTANCE)
            return true
        }
        _joinLink.value = JoinLinkState(loading = true)
        viewModelScope.launch {
            try {
                // The public client serves only this exchange and is closed by use() afterwards,
                // even when it throws.
                val exchanged = publicApi(link.instance).use { api ->
                    api.exchangeJoinCode(link.code)
                }
                // Cleared before handing off, so a stale error or spinner does not stay behind the
                // invite flow.
                _joinLink.value = JoinLinkState() // success: navigating away, not an error
                handleInvite(InvitationLink(token = exchanged.token, instance = link.instance))
            } catch (e: ApiException) {
                _joinLink.value = JoinLinkState(error = joinLinkError(e))
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled exchange, e.g. when the ViewModel is
                // cleared, is not shown as a join link error.
                if (e is CancellationException) throw e
                // Connectivity loss and other failures are reported apart.
                _joinLink.value =
                    JoinLinkState(error = if (isNetworkFailure(e)) JoinLinkError.NETWORK else JoinLinkError.GENERIC)
            }
        }
        return true
    }

    /** Clears the join link state. */
    fun dismissJoinLink() {
        _joinLink.value = JoinLinkState()
    }

    private companion object {
        const val LOCATION_KEY = "shell.location"
        const val PRIVACY_KEY = "privacy.masked"
    }
}
