package com.lorvabex.zero27apps.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.http.content.OutgoingContent
import io.ktor.util.reflect.typeInfo
import java.io.Closeable
import java.io.IOException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

class ApiClient(
    private val baseUrl: String,
    private val token: () -> String?,
    private val protectionBypass: String? = null,
    private val http: HttpClient =
        HttpClient {
            /**
             * Non-2xx responses are returned instead of thrown, so errorOf can turn them into
             * ApiException.
             */
            expectSuccess = false
        },
) : Closeable {

    /**
     * Sends a request to [baseUrl] + [path], adding the bearer token when
     * [authenticated], the protection bypass header when configured and any
     * extra [headers]. I/O failures are reported as [ApiException].
     */
    private suspend fun send(
        method: HttpMethod,
        path: String,
        body: Any?,
        authenticated: Boolean,
        headers: Map<String, String> = emptyMap(),
    ): HttpResponse {
        return try {
            // Paths start with '/', so a trailing slash on baseUrl is dropped: "…/api/" plus "/me"
            // gives "…/api/me".
            http.request(baseUrl.trimEnd('/') + path) {
                this.method = method
                if (authenticated) {
                    // With no token the request is still sent, just without an Authorization
                    // header.
                    token()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
                }
                bypassToken()?.let { header(BYPASS_HEADER, it) }
                headers.forEach { (key, value) -> header(key, value) }
                if (body != null) {
                    contentType(ContentType.Application.Json)
                    when (body) {
                        is OutgoingContent -> {
                            setBody(body)
                        }
                        else -> {
                            setBody(body)
                            bodyType = typeInfo<Any>()
                        }
                    }
                }
            }
        } catch (error: IOException) {
            // Only IOException is wrapped; other exceptions propagate unchanged.
            throw ApiException.networkFailure(error)
        }
    }

    private fun bypassToken(): String? =
        vercelProtectionBypass(baseUrl, protectionBypass)

    // Order matters: a 36-char UUID also matches the long-segment pattern, so UUIDs must be
    // replaced first to end up as ":id". The ':' in the placeholders is not in either character
    // class, so a placeholder is never matched again.
    internal fun redactPath(encodedPath: String): String {
        var redacted = encodedPath
        // UUIDs (8-4-4-4-12)
        redacted =
            UUID_IN_PATH.replace(redacted, "/:id").let { partial ->
                // Prefixed invite, migration and join tokens
                INVITE_TOKEN_IN_PATH.replace(partial, "/:token")
            }
        // Long base64url-like segments (≥24 chars)
        redacted = LONG_SEGMENT_IN_PATH.replace(redacted, "/:token")
        return redacted
    }

    private suspend fun expectSuccess(response: HttpResponse) {
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
    }

    private suspend inline fun <reified T> read(response: HttpResponse): T {
        if (!response.status.isSuccess()) {
            throw errorOf(response)
        }
        return response.body()
    }

    private suspend fun errorOf(response: HttpResponse): ApiException {
        val status = response.status.value
        // A body that is not JSON or not an error envelope yields null here and falls through to
        // the generic error.
        val envelope = runCatching { response.body<ErrorEnvelope>() }.getOrNull()
        if (envelope != null) {
            // reason is set only when details.code is a JSON primitive.
            return ApiException(
                code = envelope.error.code,
                httpStatus = status,
                serverMessage = envelope.error.message,
                reason = (envelope.error.details?.get("code") as? JsonPrimitive)?.content,
            )
        }
        // The body is not an error envelope: fall back to a generic HTTP error.
        return ApiException(
            code = "http_$status",
            httpStatus = status,
            serverMessage = "HTTP $status",
        )
    }

    override fun close() = http.close()

    private fun emptyBody(): JsonObject = buildJsonObject {}

    private companion object {
        const val BYPASS_HEADER = "x-vercel-protection-bypass"

        private val UUID_IN_PATH =
            Regex(
                "/[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}",
            )

        // Opaque tokens with their invite, migration or join prefixes.
        private val INVITE_TOKEN_IN_PATH =
            Regex("/027_(?:inv|mig|join)_[A-Za-z0-9_-]+")

        /**
         * The 24-char minimum leaves short segments such as "v1" or "users" untouched.
         */
        private val LONG_SEGMENT_IN_PATH = Regex("/[A-Za-z0-9_-]{24,}")
    }
}
