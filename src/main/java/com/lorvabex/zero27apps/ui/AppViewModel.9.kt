package com.lorvabex.zero27apps.ui

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.SessionRefresher
import com.lorvabex.zero27apps.auth.SupabaseFactory
import com.lorvabex.zero27apps.auth.refreshOutcome
import com.lorvabex.zero27apps.auth.storedSessionOf
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.RefreshResult
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<AppState>(AppState.Booting)

    private val instanceStore = InstanceStore.getInstance(application)
    private val sessionStore = EncryptedStringStore.getInstance(application)
    private val supabaseFactory = SupabaseFactory.getInstance(application)
    /**
     * A reference to the property rather than its current value, so the refresher sees the client
     * assigned during boot.
     */
    private val sessionRefresher = SessionRefresher(this::supabase)

    private var client: ApiClient? = null
    private var supabase: SupabaseClient? = null

    /*
     * Startup sequence: pins the default instance, restores and imports any
     * stored session, refreshes it when needed, loads the user's profile,
     * modules and dashboard, and publishes the resulting app state.
     */
    private suspend fun bootInternal() {
        val instanceUrl = instanceStore.pinDefault()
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
                val sessionDto = sessionToImport
                val storedSession = storedSessionOf(sessionDto)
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
}
