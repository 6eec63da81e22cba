package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.MigrationLink
import com.lorvabex.zero27apps.auth.SupabaseFactory
import com.lorvabex.zero27apps.auth.sessionIdOf
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.OtpType
import io.github.jan.supabase.auth.SignOutScope
import io.github.jan.supabase.auth.auth
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var instanceStore: InstanceStore
    private lateinit var supabaseFactory: SupabaseFactory

    /** Instancia del backend activa. */
    private var client: ApiClient? = null

    private lateinit var _state: MutableStateFlow<AppState>

    /** Estado de la migracion en curso ([MigrationState]); ver [acceptMigration]. */
    private lateinit var _migration: MutableStateFlow<MigrationState>

    /** Cliente Supabase de la instancia activa. */
    private var supabase: SupabaseClient? = null

    /** Instancias conocidas por este dispositivo. */
    private lateinit var _instances: MutableStateFlow<List<String>>

    /** Job del boot actual para poder cancelarlo prioritariamente (migración). */
    private var bootJob: Job? = null

    private companion object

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
        _migration.value = MigrationState(inProgress = true)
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

                _migration.value = MigrationState(prefillEmail = exchange.email)
                _state.value = AppState.SignedIn(
                    instance = link.instance,
                    me = me,
                    myModules = myModules.modules,
                    widgets = widgets,
                )

                // From here the user is already signed in; the revocations are best effort and
                // their failures are ignored.
                val pushToken = registerPushAndWait(link.instance, sb)
                runCatching { api.revokeOtherDevices(pushToken) }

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

}
