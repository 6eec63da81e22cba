/*
 * Runs ApiClient against a real stub server over OkHttp. Each client's token, refresh and
 * session-ended actions are lambdas, so each test decides the auth outcome and counts calls. A new
 * server starts for each test instance and stops in @After.
 */
package com.lorvabex.zero27apps.data

import io.ktor.client.engine.okhttp.OkHttp
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Session
import stubs.StubServer
import java.net.ServerSocket
import java.util.UUID

/** ApiClient's request rules against the stand-in server (under Robolectric: OkHttp's Android build needs it). */
@RunWith(RobolectricTestRunner::class)
class ApiClientTest {
    private val server = StubServer.start()
    private val ana = server.users.first()

    @After fun stop() = server.stop()

    private fun accessToken(s: Session) = server.sessionJson(s)["access_token"]!!.jsonPrimitive.content
    private fun api(token: () -> String?, refresh: suspend () -> RefreshResult = { RefreshResult.NoSession }, ended: suspend () -> Unit = {}) =
        ApiClient(server.url, OkHttp.create(), token, refresh, ended)
    /**
     * The cast throws if the call returns normally or throws something other than ApiException,
     * which fails the test.
     */
    private fun failure(call: suspend () -> Any) = runBlocking { runCatching { call() }.exceptionOrNull() as ApiException }

    @Test fun a401IsRefreshedAndRetriedOnce() = runBlocking {
        val session = server.newSession(ana)
        var token = accessToken(session)
        // Shifting the server clock by two token lifetimes makes the issued token expired, so the
        // first request gets a 401.
        server.clockSkewSeconds = 2 * server.tokenSeconds // the access token has expired
        var refreshes = 0
        // The refresh lambda counts its calls and swaps in the same session's current token before
        // the retry.
        val api = api({ token }, { refreshes++; token = accessToken(session); RefreshResult.Refreshed })
        assertEquals(ana.displayName, api.me().displayName)
        assertEquals(1, refreshes)
    }

    /**
     * The default refresh returns NoSession, so both calls fail as unauthorized/401, yet ended
     * runs only on the first.
     */
    @Test fun noSessionEndsTheSessionOnce() {
        var ended = 0
        val api = api({ "not-a-token" }, ended = { ended++ })
        repeat(2) { assertEquals("unauthorized" to 401, failure { api.me() }.let { it.code to it.status }) }
        assertEquals(1, ended)
    }

    @Test fun anErrorEnvelopeBecomesApiExceptionCodeAndStatus() {
        val token = accessToken(server.newSession(ana))
        val e = failure { api({ token }).patchMe(PatchMeRequest(theme = "purple")) }
        // The server refuses theme "purple", and its error envelope becomes the exception's code
        // and HTTP status.
        assertEquals("invalid_request" to 422, e.code to e.status)
    }

    @Test fun aRefusedConnectionIsANetworkApiException() {
        // Binding port 0 picks a free port; closing the socket at once leaves nothing listening,
        // so the connection is refused.
        val port = ServerSocket(0).use { it.localPort } // nothing listens there any more
        val e = failure { ApiClient("https://localhost:$port", OkHttp.create(), { null }, { RefreshResult.NoSession }).instance() }
        assertTrue(e.network)
        assertEquals(0, e.status)
    }

    @Test fun theIdempotencyKeyGoesWithTaskCreation() = runBlocking {
        val keys = mutableListOf<String?>()
        // The interceptor records the Idempotency-Key header of each request in order, or null
        // when it is absent.
        val engine = OkHttp.create { addInterceptor { chain -> keys += chain.request().header("Idempotency-Key"); chain.proceed(chain.request()) } }
        val token = accessToken(server.newSession(ana))
        val api = ApiClient(server.url, engine, { token }, { RefreshResult.NoSession })
        api.me()
        // runCatching ignores the call's result; only the header sent with it matters here.
        runCatching { api.todoCreateTask(UUID.randomUUID().toString(), TodoCreateTaskBody("Water the plants")) }
        assertNull(keys[0])
        // The second request's key must parse as a UUID, or fromString throws and fails the test.
        UUID.fromString(keys[1])
        // runBlocking returns its last expression, and a JUnit test method must return Unit.
        Unit
    }
}
