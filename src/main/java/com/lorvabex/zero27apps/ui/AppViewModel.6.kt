package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.auth.SupabaseFactory
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import io.github.jan.supabase.auth.providers.builtin.Email
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

class AppViewModel(application: Application) : AndroidViewModel(application) {

    private val instanceStore = InstanceStore(application)

    private companion object

    private val supabaseFactory = SupabaseFactory(application)

    private var client: ApiClient? = null

    private var supabase: SupabaseClient? = null

    private lateinit var _state: MutableStateFlow<AppState>

    private lateinit var _login: MutableStateFlow<LoginState>

    lateinit var login: StateFlow<LoginState>
        private set

    private lateinit var _invite: MutableStateFlow<InviteState>

    private lateinit var _instances: MutableStateFlow<List<String>>

    private var pendingLink: InvitationLink? = null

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
        _login.value = LoginState(isSubmitting = true)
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
}
