package com.lorvabex.zero27apps.auth

import io.github.jan.supabase.auth.user.UserSession

/**
 * Decides whether a session's access token should be refreshed ahead of its expiry.
 */
object SessionExpiry {
    // Refresh once 30% of the token's lifetime has elapsed, well ahead of actual expiry.
    private const val THRESHOLD = 0.30

    fun needsRefresh(session: UserSession, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val lifetimeMillis = session.expiresIn.coerceAtLeast(1L) * 1000L
        val refreshAt = session.expiresAt.toEpochMilliseconds() - (lifetimeMillis * (1.0 - THRESHOLD)).toLong()
        return refreshAt <= nowMillis
    }
}
