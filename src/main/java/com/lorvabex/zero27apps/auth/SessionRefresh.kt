package com.lorvabex.zero27apps.auth

import com.lorvabex.zero27apps.data.RefreshResult
import io.github.jan.supabase.auth.exception.AuthErrorCode
import io.github.jan.supabase.auth.exception.AuthRestException
import io.github.jan.supabase.auth.exception.AuthSessionMissingException
import java.util.concurrent.CancellationException

/** Maps a failed token refresh to whether a session still exists. */
internal fun refreshOutcome(error: Throwable): RefreshResult {
    if (error is CancellationException) throw error
    return when (error) {
        is AuthSessionMissingException -> RefreshResult.NoSession
        is AuthRestException -> when (error.errorCode) {
            AuthErrorCode.SessionNotFound,
            AuthErrorCode.SessionExpired,
            AuthErrorCode.RefreshTokenNotFound,
            AuthErrorCode.RefreshTokenAlreadyUsed,
            AuthErrorCode.UserNotFound,
            AuthErrorCode.UserBanned -> RefreshResult.NoSession
            else -> RefreshResult.Network
        }
        // A transport failure, plain or wrapped, and any other error alike.
        else -> RefreshResult.Network
    }
}
