package com.lorvabex.zero27apps.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.FcmRegistrar
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.SupabaseFactory
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.update.UpdateThrottle
import com.lorvabex.zero27apps.widget.OweWidgetWorker
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.auth
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {
    internal val _state = MutableStateFlow<AppState>(AppState.Boot)
    private val _login = MutableStateFlow(LoginState())
    private val prefs = PrefsStringStore(application, EncryptedPrefs.get(application))
    private val instanceStore = InstanceStore(prefs)
    private val supabaseFactory = SupabaseFactory(prefs)
    private val updateThrottle = UpdateThrottle(prefs)
    private val _privacyMasked = MutableStateFlow(prefs.get("privacy.masked") == "true")
    internal val _migration = MutableStateFlow(MigrationState())
    private val sessionStore = EncryptedStringStore(application, "session")
    private var supabase: SupabaseClient? = null
    private var client: ApiClient? = null
    private val _pushStatus = MutableStateFlow("idle")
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
        awaitLogin(if (revoked) LoginNotice.SESSION_REVOKED else null)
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
        prefs.put("privacy.masked", v.toString())
        // Re-render the widget immediately so the change shows on the home screen.
        OweWidgetWorker.refreshNow(getApplication())
    }

    fun supabase(): SupabaseClient? = supabase

    fun accessToken(): String? = supabase?.auth?.currentSessionOrNull()?.accessToken

    val pushStatus: StateFlow<String> = _pushStatus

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

    private companion object {
        private const val LAST_LOCATION_KEY = "shell.location"
    }

}
