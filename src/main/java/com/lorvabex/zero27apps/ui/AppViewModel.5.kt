package com.lorvabex.zero27apps.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.lorvabex.zero27apps.FcmRegistrar
import com.lorvabex.zero27apps.InstanceStore
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.InvitationLink
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.ApiException
import com.lorvabex.zero27apps.data.RedeemRequest
import io.github.jan.supabase.SupabaseClient
import io.github.jan.supabase.auth.auth
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.flow.MutableStateFlow

class AppViewModel(application: Application) : AndroidViewModel(application) {
    private var client: ApiClient? = null
    private var supabase: io.github.jan.supabase.SupabaseClient? = null
    private var pendingLink: InvitationLink? = null
    private val instanceStore = InstanceStore(application)
    private val sessionStore = EncryptedStringStore(application)
    private val _instances = MutableStateFlow(instanceStore.known())
    private val _state = MutableStateFlow(initialState())
    private val _invite = MutableStateFlow(InviteState())

    // Suspends until FCM registration reports back; resumes with null when there is no session.
    private suspend fun registerPushAndWait(instance: String, client: SupabaseClient?): String? =
        suspendCancellableCoroutine { continuation ->
            val accessToken = client?.auth?.currentSessionOrNull()?.accessToken
            if (accessToken == null) {
                continuation.resume(null)
                return@suspendCancellableCoroutine
            }
            FcmRegistrar(getApplication<Application>()).configure(instance, accessToken) { registered ->
                continuation.resume(registered.fold(onSuccess = { it }, onFailure = { null }))
            }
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
                            isNetworkFailure(e) -> InviteError.NETWORK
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
                    error = if (isNetworkFailure(e)) InviteError.NETWORK else InviteError.GENERIC,
                    signInRequired = existingSignInRequired
                )
            }
        }
    }
}
