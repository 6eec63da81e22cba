package com.lorvabex.zero27apps.auth

import com.lorvabex.zero27apps.data.RefreshResult
import io.github.jan.supabase.auth.user.UserSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * A session isn't dead just because its access token expired. This reads the cached session,
 * refreshes it when near expiry, and reports no session only when there is none or the refresh
 * itself reports it gone. Concurrent callers are serialized so only one refresh runs at a time.
 */
class SessionRefresher(
    private val session: () -> UserSession?,
    private val refresh: suspend () -> Unit,
) {
    private val mutex = Mutex()

    suspend fun ensure(nowMillis: Long = System.currentTimeMillis()): RefreshResult = mutex.withLock {
        val current = session() ?: return@withLock RefreshResult.NoSession
        if (!SessionExpiry.needsRefresh(current, nowMillis)) return@withLock RefreshResult.Refreshed
        val error = runCatching { refresh() }.exceptionOrNull()
        if (error == null) {
            RefreshResult.Refreshed
        } else {
            if (error is CancellationException) throw error
            refreshOutcome(error)
        }
    }
}
