package com.lorvabex.zero27apps.data

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess

import java.io.Closeable
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean

internal class ApiClient(
    private val refresh: suspend () -> RefreshResult,
    private val onSessionEnded: suspend () -> Unit,
    private val restoreSession: suspend () -> Boolean,
    private val sessionEnded: AtomicBoolean,
) : Closeable {

    suspend fun adminInvitationRequests(state: String): List<AdminInvitationRequestDto> {
        val response = request(HttpMethod.Get, "/api/v1/invitation-requests?state=$state")
        if (!response.status.isSuccess()) throw errorOf(response)
        return response.body<AdminInvitationRequestsResponse>().requests
    }

    private suspend fun request(
        method: HttpMethod,
        path: String,
        body: Any? = null,
        authenticated: Boolean = true,
        extraHeaders: Map<String, String> = emptyMap(),
    ): HttpResponse {
        val first = send(method, path, body, authenticated, extraHeaders)
        // A 401 on an unauthenticated call is returned as-is, without a refresh.
        if (first.status != HttpStatusCode.Unauthorized || !authenticated) return first
        // 401 on an authenticated call means the access token is invalid. Try to recover.
        return when (refresh()) {
            RefreshResult.Refreshed -> {
                val second = send(method, path, body, authenticated, extraHeaders)
                // Only one retry: a second 401 after a refresh ends the session.
                if (second.status == HttpStatusCode.Unauthorized) sessionRevoked() else second
            }
            // No session is held yet: try to restore it before declaring it dead.
            RefreshResult.NoSession -> {
                if (!restoreSession()) sessionRevoked()
                val second = send(method, path, body, authenticated, extraHeaders)
                if (second.status == HttpStatusCode.Unauthorized) sessionRevoked() else second
            }
            // A network failure during refresh leaves the session in place and surfaces as a
            // network error.
            RefreshResult.Network -> throw ApiException.networkFailure(
                java.io.IOException("network while refreshing the session")
            )
        }
    }

    /**
     * The session has ended. Notify the owner **once**, then throw.
     */
    private suspend fun sessionRevoked(): Nothing {
        // The flag is shared, so only the first caller to flip it notifies the owner, even when
        // several requests hit a revoked session at once.
        if (sessionEnded.compareAndSet(false, true)) {
            // A failure here must not shadow the session-revoked error below.
            try {
                onSessionEnded()
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops; other failures are
                // dropped.
                throw e
            } catch (_: Exception) { }
        }
        throw ApiException("unauthorized", 401, "Session revoked")
    }

    override fun close() {
    }
}
