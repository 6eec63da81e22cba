package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.lorvabex.zero27apps.BuildConfig
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.SessionRefresher
import com.lorvabex.zero27apps.auth.storedSessionOf
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.ktor.client.engine.okhttp.OkHttp
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val _state = MutableStateFlow<AppState>(AppState.Boot)
    private val instanceStore =
        InstanceStore.encrypted(application, BuildConfig.SUPABASE_URL, BuildConfig.API_BASE_URL)
    private val sessionStore = EncryptedStringStore(application, "session_store")
    private val sessionRefresher = SessionRefresher(sessionStore)

    private var supabase: SupabaseClient? = null
    private var client: ApiClient? = null

    private suspend fun awaitLogin(notice: LoginNotice? = null) {
        _state.value = AppState.NeedsLogin(instanceStore.current(), notice)
    }

    private fun apiFor(base: String): ApiClient {
        // Only one ApiClient is kept; the previous one is closed before it is replaced.
        client?.close()
        val api = ApiClient(
            baseUrl = base,
            engine = OkHttp.create(),
            tokenProvider = { supabase?.auth?.currentSessionOrNull()?.accessToken },
            tokenRefresher = { sessionRefresher.ensure() },
            sessionEnder = { endSession(true) },
            "",
            sessionRestorer = { restoreStoredSession() },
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
        tokenProvider = { null },
        tokenRefresher = { sessionRefresher.ensure() },
        sessionEnder = { endSession(true) },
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

    private companion object

}
