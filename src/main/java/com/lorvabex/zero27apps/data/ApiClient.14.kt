package com.lorvabex.zero27apps.data

import com.lorvabex.zero27apps.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.android.Android
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import java.io.Closeable
import java.io.IOException

class ApiClient : Closeable {
    /**
     * Unknown fields in responses are skipped instead of failing decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }
    private val http = HttpClient(Android) {
        install(ContentNegotiation) {
            json(json)
        }
        // Non-2xx responses do not throw here, so each call checks the status itself and throws
        // the ApiException from errorOf.
        expectSuccess = false
    }

    private suspend fun request(
        method: HttpMethod,
        path: String,
        body: Any? = null
    ): HttpResponse = http.request(BuildConfig.ZERO27_API_BASE_URL + path) {
        this.method = method
        // Every request is marked JSON, even ones sent without a body.
        this.contentType(ContentType.Application.Json)
        if (body != null) {
            setBody(body)
        }
    }

    private suspend fun errorOf(resp: HttpResponse): ApiException {
        // If the body can't be read, the text falls back to empty.
        val text = runCatching { resp.body<String>() }.getOrDefault("")
        return try {
            val env = json.decodeFromString<ErrorEnvelope>(text).error
            ApiException(resp.status.value, env.code, env.message)
        } catch (_: Exception) {
            // Used when the body isn't an ErrorEnvelope. A blank body gives a message like "HTTP
            // 503".
            ApiException(resp.status.value, "HTTP_ERROR", text.ifBlank { "HTTP ${resp.status.value}" })
        }
    }

    /**
     * Cancellation is rethrown, never classed, so coroutine cancellation still propagates. Ktor
     * socket errors are matched by package name.
     */
    private fun isNetworkError(ex: Exception): Boolean = when (ex) {
        is CancellationException -> throw ex
        is IOException -> true
        else -> ex::class.qualifiedName?.startsWith("io.ktor.client.network.sockets") == true ||
            ex::class.qualifiedName?.startsWith("io.ktor.network") == true
    }

    // Invitaciones de miembro: rota el link de la invitación.
    suspend fun rotateMemberInvitationLink(id: String): CreatedInvitationResponse {
        val resp = request(
            HttpMethod.Post,
            "/api/v1/me/invitations/$id/link"
        )
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    // Canje del link de la invitación.
    suspend fun redeemInvitation(
        token: String,
        body: RedeemRequest
    ): RedeemResponse {
        val resp = request(HttpMethod.Post, "/api/v1/invitations/$token/redeem", body)
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    // Transferencia a otro dispositivo.
    suspend fun createDeviceTransfer(): DeviceTransferCreatedDto {
        val resp = request(HttpMethod.Post, "/api/v1/me/device-transfers")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    // Estado de la transferencia.
    suspend fun deviceTransferStatus(id: String): DeviceTransferStatusDto {
        val resp = request(HttpMethod.Get, "/api/v1/me/device-transfers/$id")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        // This endpoint wraps the transfer in a response object, which is unwrapped here.
        val s: DeviceTransferStatusResponse = resp.body()
        return s.transfer
    }

    // Canje de la transferencia.
    suspend fun exchangeDeviceTransfer(token: String): DeviceTransferExchangeDto {
        val resp = request(HttpMethod.Post, "/api/v1/device-transfers/$token/exchange")
        if (!resp.status.isSuccess()) throw errorOf(resp)
        return resp.body()
    }

    /**
     * Releases the HTTP client. Requests made after this fail.
     */
    override fun close() {
        http.close()
    }
}
