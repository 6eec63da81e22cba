package com.lorvabex.zero27apps.ui

import android.app.Application
import android.util.Log
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.FcmRegistrar
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.ServerUrl
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.auth.JoinLink
import com.lorvabex.zero27apps.auth.KeystoreSecretCipher
import com.lorvabex.zero27apps.auth.MigrationLink
import com.lorvabex.zero27apps.auth.SessionRefresher
import com.lorvabex.zero27apps.auth.SupabaseFactory
import com.lorvabex.zero27apps.auth.refreshOutcome
import com.lorvabex.zero27apps.auth.sessionIdOf
import com.lorvabex.zero27apps.auth.storedSessionOf
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.PatchMeRequest
import com.lorvabex.zero27apps.data.RedeemRequest
import com.lorvabex.zero27apps.data.RefreshResult
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.update.UpdateThrottle
import com.lorvabex.zero27apps.update.Updater
import com.lorvabex.zero27apps.widget.OweWidget
import com.lorvabex.zero27apps.widget.OweWidgetWorker
import com.lorvabex.zero27apps.widget.WidgetSnapshotStore
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import io.ktor.client.engine.okhttp.OkHttp
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private val prefs = PrefsStringStore(application)
    // Instance is build-time fixed; this is the default instance URL.
    private val instanceStore = InstanceStore(prefs, ServerUrl.RELEASE_DEFAULT)
    private val sessionStore = EncryptedStringStore(KeystoreSecretCipher(), prefs, "session")
    private val supabaseFactory = SupabaseFactory(sessionStore)

    /** Cliente Supabase de la instancia activa. */
    private var supabase: SupabaseClient? = null
    /** Instancia del backend activa. */
    private var client: ApiClient? = null
    /** Job del boot actual para poder cancelarlo prioritariamente (migración). */
    private var bootJob: Job? = null
    private var migrationWatchJob: Job? = null
    private var pendingLink: InvitationLink? = null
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

    /** Estado de la migracion en curso ([MigrationState]); ver [acceptMigration]. */
    private val _migration = MutableStateFlow(MigrationState())
    val migration: StateFlow<MigrationState> = _migration.asStateFlow()

    // State of the join link being exchanged; drives the inline error when the
    // exchange fails.
    private val _joinLink = MutableStateFlow(JoinLinkState())
    val joinLink: StateFlow<JoinLinkState> = _joinLink.asStateFlow()

    /**
     * The lambda reads the client field each time it runs, so invitation calls see the client from
     * the latest boot, or null after an instance switch.
     */
    private val inviteStore = InviteMembersStore(
        scope = viewModelScope,
        api = { (_state.value as? AppState.SignedIn)?.let { client } },
        isAdmin = {
            val role = (_state.value as? AppState.SignedIn)?.user?.role
            role == "admin" || role == "super_admin"
        },
        instanceBase = { instanceStore.current() },
    )
    val inviteMembers: StateFlow<InviteMembersState> = inviteStore.state

    val joinCode: StateFlow<JoinCodeState> = inviteStore.joinCode

    val shareLink: StateFlow<InvitationShareLink?> = inviteStore.shareLink

    /**
     * A snapshot of the known instances taken at construction.
     */
    private val _instances = MutableStateFlow(instanceStore.known())
    val instances: StateFlow<List<String>> = _instances.asStateFlow()

    // Reads and refreshes the current Supabase Auth session.
    private val sessionRefresher = SessionRefresher(
        session = { supabase?.auth?.currentSessionOrNull() },
        refresh = { checkNotNull(supabase) { "no Supabase client" }.auth.refreshCurrentSession() },
    )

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
            checkForUpdateTask(current, manual)
        }
    }

    fun installUpdate() {
        // A no-op unless an update was found; the SHA-256 from that result is what the download
        // must match.
        val available = _update.value as? UpdateState.Available ?: return
        _update.value = UpdateState.Downloading
        updater.downloadAndInstall(
            apkUrl = available.apkUrl,
            baseUrl = instanceStore.current(),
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
                    JoinLinkState(error = if (e.isNetworkFailure()) JoinLinkError.NETWORK else JoinLinkError.GENERIC)
            }
        }
        return true
    }

    /** Clears the join link state. */
    fun dismissJoinLink() {
        _joinLink.value = JoinLinkState()
    }


    // ---------------------------------------------------------------------
    // Invitations. Links arriving while a session is live ask before
    // switching accounts.
    // ---------------------------------------------------------------------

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
                _invite.value = InviteState(preview = preview, confirmSwitch = name)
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

    /** Starts the migration when signed in, replacing any running watch. */
    fun startMigration() {
        val c = client ?: return
        if (_state.value !is AppState.SignedIn) return
        // The previous watch is cancelled before the state is marked active, so two watches never
        // run at once.
        migrationWatchJob?.cancel()
        _migration.value = _migration.value.copy(loading = true)
        viewModelScope.launch {
            runMigration(c)
        }
    }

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
            _migration.value = MigrationState(pendingLink = link, confirmInstance = link.instance)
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

    /**
     * Acepta una migración recibida por deep link: canjea el transfer token
     * contra la instancia de destino e inicia sesión en ella. Si ya hay una
     * sesión guardada, la migración se rechaza.
     */
    fun acceptMigration(link: MigrationLink) {
        // Cancelled first, even when the migration is then rejected, so the running boot stops
        // before this flow writes the shared state.
        bootJob?.cancel()
        // Si ya hay una sesión guardada, no permitimos la migración.
        if (hasStoredSession()) {
            _migration.value = MigrationState(error = MigrationError.SIGNED_IN)
            return
        }
        _migration.value = MigrationState(loading = true)
        viewModelScope.launch {
            try {
                val api = apiFor(link.instance)
                val exchange = api.exchangeDeviceTransfer(link.token)
                // Switching instance drops the old client, so if any step below fails, supabase is
                // null rather than pointing at the previous instance.
                if (instanceStore.current() != link.instance) {
                    supabase = null
                }
                val info = api.instance()
                // A missing auth config becomes an ApiException with status 503, so the catch
                // below maps it by status and network flag.
                val authCfg = info.auth ?: throw ApiException("auth_unavailable", 503)
                val sb = supabaseFactory.create(authCfg.supabaseUrl, authCfg.supabaseAnonKey)
                supabase = sb
                val auth = sb.auth
                // The session must be initialized before the OTP can create the new session.
                auth.awaitInitialization()
                // verifyEmailOtp con el token hash del backend crea la sesión.
                auth.verifyEmailOtp(OtpType.Email.MAGIC_LINK, exchange.tokenHash)
                api.resetSessionState()
                val me = api.me()
                val myModules = api.myModules()
                // A dashboard failure only leaves the widgets empty; it does not fail the
                // migration.
                val widgets = runCatching { api.dashboard("app").widgets }.getOrDefault(emptyList())
                // The instance is saved only after me() and myModules() succeed, so an earlier
                // failure leaves the stored instance unchanged.
                instanceStore.save(link.instance)
                _instances.value = instanceStore.known()

                _migration.value = MigrationState(email = exchange.email)
                _state.value = AppState.SignedIn(
                    instance = link.instance,
                    user = me,
                    modules = myModules.modules,
                    widgets = widgets,
                )

                // From here the user is already signed in; the revocations are best effort and
                // their failures are ignored.
                val deviceId = registerPushAndWait(link.instance, sb)
                deviceId?.let { runCatching { api.revokeOtherDevices(it) } }

                val session = sb.auth.currentSessionOrNull()
                // Other sessions are revoked only when a session id can be read from the access
                // token.
                sessionIdOf(session?.accessToken)?.let { runCatching { api.revokeOtherSessions(it) } }
                runCatching { sb.auth.signOut(SignOutScope.OTHERS) }
            } catch (e: ApiException) {
                _migration.value = MigrationState(
                    error = when {
                        // 404 and 401 are checked before the network flag, so they always map to
                        // AUTH.
                        e.status == 404 || e.status == 401 -> MigrationError.AUTH
                        e.network -> MigrationError.NETWORK
                        else -> MigrationError.GENERIC
                    }
                )
            } catch (e: Exception) {
                // Rethrown so a cancelled coroutine is not reported as a migration error.
                if (e is CancellationException) throw e
                _migration.value = MigrationState(
                    error = if (e.isNetworkFailure()) {
                        MigrationError.NETWORK
                    } else {
                        MigrationError.GENERIC
                    }
                )
            }
        }
    }

    // Suspends until FCM registration reports back; resumes with null when there is no session.
    private suspend fun registerPushAndWait(instance: String, supabaseClient: SupabaseClient?): String? =
        suspendCancellableCoroutine { continuation ->
            val accessToken = supabaseClient?.auth?.currentSessionOrNull()?.accessToken
            if (accessToken == null) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }
            FcmRegistrar(getApplication<Application>()).configure(instance, accessToken, registerPushCallback(continuation))
        }

    fun editInviteIdentity() {
        _invite.value = _invite.value.withEditedIdentity()
    }

    fun acceptInvite(password: String, name: String, email: String) {
        val link = pendingLink ?: return
        val preview = _invite.value.preview ?: return
        // Ignores the call while a request is in flight or when the invitation is no longer
        // pending, so a double tap never redeems twice.
        if (preview.state != "pending" || _invite.value.pending) return
        // The email fixed by the invitation wins over what was typed.
        val effectiveEmail = preview.email ?: email.trim()
        if (effectiveEmail.isEmpty()) return
        // Captured before the state is reset below, so every error path keeps the sign-in mode the
        // user was in.
        val existingSignInRequired = _invite.value.signInRequired
        _invite.value = _invite.value.copy(pending = true, error = null)
        viewModelScope.launch {
            try {
            // Switching to another instance drops the stored session and cached client so the
            // previous instance's session is not reused.
            if (instanceStore.current() != link.instance) {
                sessionStore.clear()
                supabase = null
            }
            val api = apiFor(link.instance)
            // New accounts redeem first, with a password, then sign in. Existing accounts sign in
            // first, then redeem with only the email.
            if (!preview.accountExists && !existingSignInRequired) {
                    try {
                        api.redeemInvitation(
                            link.token, RedeemRequest(
                                email = effectiveEmail,
                                name = name.trim().takeIf { preview.requiresIdentity },
                                password = password
                            )
                        )
                    } catch (e: ApiException) {
                        // The server reports an existing account, so the form switches to sign-in
                        // mode; the next submit takes the sign-in-then-redeem branch instead.
                        if (preview.requiresIdentity && e.code == "existing_account_signin_required") {
                            _invite.value = InviteState(
                                preview = preview,
                                pending = false,
                                error = InviteError.EXISTING_SIGNIN_REQUIRED,
                                signInRequired = true
                            )
                            return@launch
                        }
                        throw e
                    }
                    // The invitation is redeemed; if signing in fails, fall back to the login screen.
                    val sdk = try {
                        signInForInvite(api, effectiveEmail, password)
                    } catch (e: Exception) {
                        // Coroutine cancellation surfaces as this exception type and must
                        // propagate rather than be shown as a sign-in failure.
                        if (e is CancellationException) throw e
                        // Redemption already succeeded, so the invite cannot be retried here; the
                        // instance is saved and the user is sent to login with an acceptance
                        // notice.
                        _invite.value = InviteState()
                        instanceStore.save(link.instance)
                        _instances.value = instanceStore.known()
                        _state.value = AppState.NeedsLogin(link.instance, LoginNotice.INVITATION_ACCEPTED)
                        return@launch
                    }
                    api.resetSessionState()
                    openInvitationSession(api, link, sdk)
            } else {
                val sdk = try {
                    signInForInvite(api, effectiveEmail, password)
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    val wrong = isWrongCredentials(e)
                    _invite.value = InviteState(
                        preview = preview,
                        error = when {
                            // A wrong password after the server demanded sign-in keeps the more
                            // specific message.
                            wrong && existingSignInRequired -> InviteError.EXISTING_SIGNIN_REQUIRED
                            wrong -> InviteError.WRONG_CREDENTIALS
                            e.isNetworkFailure() -> InviteError.NETWORK
                            else -> InviteError.GENERIC
                        },
                        signInRequired = existingSignInRequired
                    )
                    return@launch
                }
                api.resetSessionState()
                // Runs only after sign-in succeeds; an ApiException here is handled by the outer
                // catch.
                api.redeemInvitation(link.token, RedeemRequest(email = effectiveEmail))
                openInvitationSession(api, link, sdk)
            }
            } catch (e: ApiException) {
                _invite.value = InviteState(
                    preview = preview,
                    error = inviteError(e),
                    signInRequired = existingSignInRequired
                )
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                _invite.value = InviteState(
                    preview = preview,
                    error = if (e.isNetworkFailure()) InviteError.NETWORK else InviteError.GENERIC,
                    signInRequired = existingSignInRequired
                )
            }
        }
    }

    private suspend fun signInForInvite(client: ApiClient, email: String, password: String): SupabaseClient {
        val config = client.instance().auth
            ?: throw ApiException("auth_unavailable", 503)
        val supabaseClient = supabaseFactory.create(config.supabaseUrl, config.supabaseAnonKey)
        // Stored before initialization and sign-in, so the field holds this client even if either
        // step throws.
        supabase = supabaseClient
        // Auth initialization is awaited first, so sign-in does not run while the auth plugin is
        // still starting.
        supabaseClient.auth.awaitInitialization()
        supabaseClient.auth.signInWith(Email) {
            this.email = email
            this.password = password
        }
        return supabaseClient
    }

    private suspend fun openInvitationSession(client: ApiClient, link: InvitationLink, supabaseClient: SupabaseClient) {
        val me = client.me()
        val modules = client.myModules().modules
        // Dashboard widgets are optional; a failure falls back to an empty list.
        val widgets = runCatching { client.dashboard("app").widgets }.getOrDefault(emptyList())
        // The instance is saved only after me() and myModules() succeed. If either throws, the
        // store, instance list and pending link stay unchanged.
        instanceStore.save(link.instance)
        _instances.value = instanceStore.known()
        pendingLink = null
        _invite.value = InviteState()
        _state.value = AppState.SignedIn(link.instance, me, modules, widgets)
        registerPush(link.instance, supabaseClient)
    }

    fun login(email: String, password: String) {
        // Set before the coroutine starts, so the UI sees the submitting state at once.
        _login.value = LoginState(pending = true)
        viewModelScope.launch {
            try {
                val c = ensureAuth()
                // If supabase is still null, the IllegalStateException is caught below and shown
                // as a login error.
                val sc = checkNotNull(supabase) { "Supabase client is not ready" }
                sc.auth.signInWith(Email) {
                    // Only the email is trimmed; the password is sent exactly as entered.
                    this.email = email.trim()
                    this.password = password
                }
                c.resetSessionState()
                val me = c.me()
                val modules = c.myModules().modules
                // A dashboard failure yields no widgets instead of failing the login.
                val widgets = runCatching { c.dashboard("app").widgets }.getOrDefault(emptyList())
                _login.value = LoginState()
                _state.value = AppState.SignedIn(instanceStore.current(), me, modules, widgets)
                registerPush(instanceStore.current(), supabase)
            } catch (e: Exception) {
                _login.value = LoginState(error = loginError(e))
            }
        }
    }

    private suspend fun ensureAuth(): ApiClient {
        // The cached client is reused only once Supabase auth is also built, so a client created
        // before auth setup still goes through it below.
        client?.let { if (supabase != null) return it }
        val api = client ?: apiFor(instanceStore.current())
        val instance = api.instance()
        // An instance that publishes no auth config fails here as 503 "auth_unavailable", and no
        // Supabase client is created.
        val auth = instance.auth ?: throw ApiException("auth_unavailable", 503)
        val sb = supabaseFactory.create(auth.supabaseUrl, auth.supabaseAnonKey)
        supabase = sb
        // Waits until the stored session has been loaded, so session reads after this call do not
        // see a half-initialised client.
        sb.auth.awaitInitialization()
        return api
    }

    fun signOut() { viewModelScope.launch { endSession(revoked = false) } }

    fun signOutAndMigrate() {
        // The link is read before the migration state is reset below, since that reset clears it.
        val link = _migration.value.pendingLink ?: return
        viewModelScope.launch {
            endSession(revoked = false)
            _migration.value = MigrationState()
            acceptMigration(link)
        }
    }

    /** End the session (manual sign-out or server revocation) and bring the user back to login. */
    private suspend fun endSession(revoked: Boolean) {
        // On revocation the server calls and remote sign-out are skipped; only local state is
        // cleared.
        if (!revoked) {
            val registrar = FcmRegistrar(getApplication())
            // While still signed in: best-effort unbind this device server-side before the
            // session goes away.
            registrar.deviceId()?.let { id -> runCatching { client?.revokeOwnDevice(id) } }
            registrar.forgetLocalDevice()
            runCatching { supabase?.auth?.signOut(scope = SignOutScope.LOCAL) }
        }
        // Runs on both paths so no session remains in memory.
        runCatching { supabase?.auth?.clearSession() }
        sessionStore.clear()
        clearWidget()
        // Dropped so a later sign-in does not open at the previous session's location.
        prefs.remove(LAST_LOCATION_KEY)
        _login.value = LoginState()
        showLogin(if (revoked) LoginNotice.SESSION_REVOKED else null)
    }

    // Guarded so a burst of concurrent calls triggers a single revalidate. Runs on the VM scope.
    private var revalidating = false
    fun revalidateSession() {
        // Ignored while a revalidation is running or when not signed in.
        if (revalidating || _state.value !is AppState.SignedIn) return
        val c = client ?: return
        revalidating = true
        // Uses the client captured above, even if the field is replaced while this runs.
        viewModelScope.launch { revalidateSessionWork(c) }
    }

    fun lastUpdateCheckAt(): Long? = updateThrottle.lastCheckAt()
    fun lastLocation(): String? = prefs.get(LAST_LOCATION_KEY)
    fun rememberLocation(value: String) {
        prefs.put(LAST_LOCATION_KEY, value)
    }

    fun togglePrivacy() {
        val v = !_privacyMasked.value
        _privacyMasked.value = v
        prefs.put(PRIVACY_KEY, v.toString())
        // Re-render the widget immediately so the change shows on the home screen.
        OweWidgetWorker.refreshNow(getApplication())
    }

    fun supabase(): SupabaseClient? = supabase

    fun accessToken(): String? = supabase?.auth?.currentSessionOrNull()?.accessToken

    fun retryPush() {
        registerPush(instanceStore.current(), supabase)
    }

    private fun registerPush(instance: String, sb: SupabaseClient?) {
        val token = sb?.auth?.currentSessionOrNull()?.accessToken
        if (token == null) {
            // Not silent: surface that there is no session yet so the status is visible.
            _pushStatus.value = "no_session"
            Log.w("Push", "no session token yet; skipping FCM registration")
            return
        }
        _pushStatus.value = "registering"
        // The status becomes "ok" or the error message, falling back to the class name and then
        // "failed".
        FcmRegistrar(getApplication()).configure(instance, token) { result ->
            _pushStatus.value = result.fold(
                { "ok" },
                { t -> Log.w("Push", "FCM registration failed", t); t.message ?: t::class.simpleName ?: "failed" },
            )
        }
    }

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
            updateProfileRequest(client, locale, theme, signedIn)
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
        val normalized = ServerUrl.normalize(raw, requireHttps = false) ?: return null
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
        val url = ServerUrl.normalize(raw, requireHttps = false) ?: return false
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
            prefs.remove(LAST_LOCATION_KEY)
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

    /*
     * Startup sequence: pins the current instance, restores and imports any
     * stored session, refreshes it when needed, loads the user's profile,
     * modules and dashboard, and publishes the resulting app state.
     */
    private suspend fun bootInternal() {
        val instanceUrl = instanceStore.pinCurrent()
        try {
            val boundApi = apiFor(instanceUrl)
            val config = boundApi.instance()
            val auth = config.auth
                ?: throw ApiException("auth_unavailable", 503)

            // Load failure is kept apart from a missing session (null), so an unreadable store
            // gives its own login notice instead of aborting boot.
            val sessionLoad = runCatching { sessionStore.load() }
            val sessionUnreadable = sessionLoad.isFailure
            val hadStoredSession = sessionLoad.getOrNull() != null
            if (sessionUnreadable) {
                Log.w("027apps", "stored session unreadable: ${sessionLoad.exceptionOrNull()?.javaClass?.simpleName}")
            }
            val sessionToImport = sessionLoad.getOrNull()

            val supabaseClient = supabaseFactory.create(
                auth.supabaseUrl,
                auth.supabaseAnonKey,
            )
            // Stored before initialization so the refresher and push registration use this client.
            supabase = supabaseClient
            try {
                supabaseClient.auth.awaitInitialization()
            } catch (ex: Exception) {
                // Rethrown so cancelling the coroutine is not turned into a failure state.
                if (ex is CancellationException) throw ex
                val outcome = refreshOutcome(ex)
                if (outcome == RefreshResult.NoSession) {
                    sessionStore.clear()
                    _state.value = AppState.NeedsLogin(
                        instanceUrl,
                        if (sessionUnreadable) LoginNotice.SESSION_UNREADABLE else LoginNotice.SESSION_REVOKED,
                    )
                } else {
                    _state.value = AppState.Failure(FailureReason.NETWORK)
                }
                return
            }

            checkForUpdate()

            // Import is tried only when the client restored nothing itself. An unreadable store is
            // skipped because there is nothing to import.
            if (supabaseClient.auth.currentSessionOrNull() == null && !sessionUnreadable) {
                val storedSession = storedSessionOf(sessionToImport)
                if (storedSession != null) {
                    // A failed import is ignored. The session check below then routes to login.
                    runCatching {
                        supabaseClient.auth.importSession(storedSession)
                    }
                }
            }

            if (supabaseClient.auth.currentSessionOrNull() == null) {
                // Cleared only when something was stored, so a first launch leaves storage
                // untouched.
                if (hadStoredSession) sessionStore.clear()
                _state.value = AppState.NeedsLogin(
                    instanceUrl,
                    when {
                        sessionUnreadable -> LoginNotice.SESSION_UNREADABLE
                        hadStoredSession -> LoginNotice.SESSION_REVOKED
                        else -> null
                    },
                )
                return
            }

            when (sessionRefresher.ensure()) {
                RefreshResult.NoSession -> {
                    sessionStore.clear()
                    _state.value = AppState.NeedsLogin(instanceUrl, LoginNotice.SESSION_REVOKED)
                    return
                }
                RefreshResult.Network -> {
                    _state.value = AppState.Failure(FailureReason.NETWORK)
                    return
                }
                // Only a successful refresh continues to load the profile.
                RefreshResult.Refreshed -> Unit
            }

            val me = try {
                boundApi.me()
            } catch (e: ApiException) {
                // An unauthorized profile call means the session was rejected server-side. Any
                // other API error falls through to the outer handler.
                if (e.code == "unauthorized") {
                    sessionStore.clear()
                    _state.value = AppState.NeedsLogin(instanceUrl, LoginNotice.SESSION_REVOKED)
                    return
                }
                throw e
            }
            val modules = boundApi.myModules().modules
            // Dashboard widgets are optional; any failure falls back to an empty list.
            val widgets = runCatching { boundApi.dashboard("app").widgets }.getOrElse { emptyList() }
            _state.value = AppState.SignedIn(instanceUrl, me, modules, widgets)
            registerPush(instanceUrl, supabase)
        } catch (e: ApiException) {
            _state.value = AppState.Failure(failureReason(e))
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            _state.value = AppState.Failure(FailureReason.UNKNOWN)
        }
    }

    private suspend fun showLogin(notice: LoginNotice? = null) {
        _state.value = AppState.NeedsLogin(instanceStore.current(), notice)
    }

    private fun apiFor(base: String): ApiClient {
        // Only one ApiClient is kept; the previous one is closed before it is replaced.
        client?.close()
        val api = ApiClient(
            baseUrl = base,
            engine = OkHttp.create(),
            token = { supabase?.auth?.currentSessionOrNull()?.accessToken },
            refresh = { sessionRefresher.ensure() },
            onSessionEnded = { endSession(true) },
            "",
            restoreSession = { restoreStoredSession() },
        )
        client = api
        return api
    }

    /**
     * Imports the persisted session into the supabase client when it has none.
     * Returns true only if a session is present afterwards.
     */
    private suspend fun restoreStoredSession(): Boolean {
        // Returns false when the client already holds a session, so true means a stored session
        // was just imported.
        val supabase = supabase ?: return false
        if (supabase.auth.currentSessionOrNull() != null) {
            return false
        }
        // A load failure or an empty store counts as nothing to restore, not as an error.
        val stored = runCatching { sessionStore.load() }.getOrNull() ?: return false
        val storedSession = storedSessionOf(stored) ?: return false
        // Import errors are swallowed; success is judged only by whether a session exists
        // afterwards.
        runCatching { supabase.auth.importSession(storedSession) }
        return supabase.auth.currentSessionOrNull() != null
    }

    /**
     * Client that sends no access token.
     */
    private fun publicApi(base: String): ApiClient = ApiClient(
        baseUrl = base,
        engine = OkHttp.create(),
        token = { null },
        // No session to refresh or end: a 401 on a public call doesn't sign the user out.
        refresh = { RefreshResult.NoSession },
        onSessionEnded = {},
        "",
    )

    /**
     * True when the error, or its direct cause, is an [IOException].
     */
    private fun Exception.isNetworkFailure(): Boolean =
        this is IOException || cause is IOException

    private fun failureReason(error: ApiException): FailureReason =
        when {
            // The network flag is checked first, so an offline failure reads as NETWORK whatever
            // its code.
            error.network -> FailureReason.NETWORK
            error.code == "auth_unavailable" -> FailureReason.AUTH_UNAVAILABLE
            else -> FailureReason.UNKNOWN
        }

    private fun inviteError(error: ApiException): InviteError = when {
        error.code == "invitation_expired" -> InviteError.EXPIRED
        error.code == "invitation_used" -> InviteError.USED
        error.code == "not_found" -> InviteError.NOT_FOUND
        error.code == "existing_account_signin_required" -> InviteError.EXISTING_SIGNIN_REQUIRED
        error.code == "validation_failed" -> InviteError.VALIDATION
        error.code == "rate_limited" -> InviteError.RATE_LIMITED
        error.code == "conflict" -> InviteError.CONFLICT
        // Here the error codes win over the network flag, so a known code is reported even on a
        // network error.
        error.network -> InviteError.NETWORK
        else -> InviteError.GENERIC
    }

    private fun joinLinkError(error: ApiException): JoinLinkError = when {
        error.code == "join_code_used" -> JoinLinkError.USED
        error.code == "invitation_quota_exhausted" -> JoinLinkError.QUOTA_EXHAUSTED
        // For join links a missing code is shown to the user as expired.
        error.code == "not_found" -> JoinLinkError.EXPIRED
        error.code == "rate_limited" -> JoinLinkError.RATE_LIMITED
        error.network -> JoinLinkError.NETWORK
        else -> JoinLinkError.GENERIC
    }

    private fun loginError(error: Exception): LoginError {
        val message = error.message.orEmpty()
        return when {
            // Matching is on the message text, case-insensitive; a null message becomes empty and
            // maps to GENERIC.
            message.contains("Invalid login", ignoreCase = true) -> LoginError.WRONG_CREDENTIALS
            message.contains("Email not confirmed", ignoreCase = true) -> LoginError.EMAIL_UNCONFIRMED
            else -> LoginError.GENERIC
        }
    }

    /**
     * This matches more than loginError does: it also accepts "invalid_grant" and "Invalid
     * credentials".
     */
    private fun isWrongCredentials(error: Exception): Boolean {
        val message = error.message.orEmpty()
        return message.contains("Invalid login", ignoreCase = true) ||
            message.contains("invalid_grant", ignoreCase = true) ||
            message.contains("Invalid credentials", ignoreCase = true)
    }

    override fun onCleared() {
        // Only the client stored by apiFor is closed here.
        client?.close()
        super.onCleared()
    }

    private suspend fun checkForUpdateTask(api: ApiClient, manual: Boolean) {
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

    private suspend fun updateProfileRequest(
        api: ApiClient,
        locale: String?,
        theme: String?,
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

    private suspend fun revalidateSessionWork(api: ApiClient) {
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

    private suspend fun runMigration(api: ApiClient) {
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
                        if (e.isNetworkFailure()) MigrationError.NETWORK else MigrationError.GENERIC,
                )
        }
    }

    init {
        // Boot starts as soon as the ViewModel is built.
        refresh()
    }

    private companion object {
        const val PRIVACY_KEY = "privacy.masked"
        private const val LAST_LOCATION_KEY = "shell.location"
    }
}
