/*
 * Tests the session refresh rule and SessionRefresher.ensure. Sessions are built with a fixed
 * one-hour lifetime and a chosen expiry. The refresher gets its session reader and refresh action
 * as lambdas, so each test sets the outcome and counts refresh calls.
 */
package com.lorvabex.zero27apps.auth

import com.lorvabex.zero27apps.data.RefreshResult
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import java.io.IOException
import kotlin.time.Instant

class SessionRefresherTest {

    private fun session(expiresAtMillis: Long) = UserSession(
        accessToken = "a", refreshToken = "r", expiresIn = 3600, tokenType = "bearer",
        expiresAt = Instant.fromEpochMilliseconds(expiresAtMillis),
    )

    @Test fun refreshesOnlyPastThirtyPercentOfTheLifetime() {
        val expiresAt = 10_000_000L
        // Lifetime 3600 s: the refresh point is 70% of it before expiry.
        assertFalse(SessionExpiry.needsRefresh(session(expiresAt), expiresAt - 2_600_000L))
        assertTrue(SessionExpiry.needsRefresh(session(expiresAt), expiresAt - 2_500_000L))
    }

    /**
     * A fresh session reports Refreshed without calling refresh, and a null session gives
     * NoSession. A session expiring now calls refresh once, and an IOException from refresh
     * becomes Network.
     */
    @Test fun ensureReportsEachOutcome() = runBlocking {
        var refreshed = 0
        val fresh = SessionRefresher({ session(System.currentTimeMillis() + 3_600_000L) }, { refreshed++ })
        assertEquals(RefreshResult.Refreshed, fresh.ensure())
        assertEquals(0, refreshed)
        assertEquals(RefreshResult.NoSession, SessionRefresher({ null }, {}).ensure())
        val stale = { session(System.currentTimeMillis()) }
        assertEquals(RefreshResult.Refreshed, SessionRefresher(stale, { refreshed++ }).ensure())
        assertEquals(1, refreshed)
        assertEquals(RefreshResult.Network, SessionRefresher(stale, { throw IOException("offline") }).ensure())
    }
}
