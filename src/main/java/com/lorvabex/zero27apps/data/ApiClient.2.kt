package com.lorvabex.zero27apps.data

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.statement.HttpResponse
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Implements Closeable. The HttpClient is built on the injected engine, so any engine, including a
 * mock one, can be passed in.
 */
class ApiClient(
    private val baseUrl: String,
    engine: HttpClientEngine,
    /** Devuelve el JWT actual (para el header Authorization). */
    private val token: () -> String?,
    /** Intenta renovar la sesión y devuelve el resultado. */
    private val refresh: suspend () -> RefreshResult,
    private val onSessionEnded: suspend () -> Unit = {},
    /** Deployment protection bypass secret. */
    private val protectionBypass: String = "",
    /** Intenta restaurar el acceso online; devuelve true si lo logró. */
    private val restoreSession: suspend () -> Boolean = { false },
) : Closeable {

    // Guard atómico de fin de sesión. Se resetea con resetSessionState().
    private val sessionEnded = AtomicBoolean(false)

    private val json = Json {
        // Unknown fields from the server are skipped instead of failing decoding.
        ignoreUnknownKeys = true
        // Null properties are left out of request bodies, and absent keys decode as null.
        explicitNulls = false
        // Properties still at their default value are not serialized either.
        encodeDefaults = false
    }

    private val http = HttpClient(engine) {
        expectSuccess = false // gestionamos los códigos a mano
        install(ContentNegotiation) { json(json) }
    }

    /** URL absoluta del icono de un módulo. */
    fun moduleIconUrl(key: String): String = "$baseUrl/api/v1/modules/$key/icon"

    // ── Preferencias de notificaciones ──

    suspend fun notificationPreferences(deviceId: String): NotificationPreferencesDto {
        val r = request(HttpMethod.Get, "/api/v1/devices/$deviceId/notification-preferences")
        // With expectSuccess off, an error response would otherwise be decoded as the DTO. Throw
        // the mapped API error first.
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body()
    }
    suspend fun updateNotificationPreferences(
        deviceId: String, body: NotificationPreferencesBody,
    ): NotificationPreferencesDto {
        val r = request(HttpMethod.Put, "/api/v1/devices/$deviceId/notification-preferences", body)
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body()
    }

    /** Resetea el flag `sessionEnded` para permitir que el próximo 401
     * cierre sesión. */
    fun resetSessionState() {
        sessionEnded.set(false)
    }

    // ── Instancia ──

    suspend fun instance(): InstanceResponse {
        val r = request(HttpMethod.Get, "/api/v1/instance")
        if (!r.status.isSuccess()) throw errorOf(r)
        return r.body()
    }

    // ── Sesión ──

    suspend fun me(): UserDto {
        val r = request(HttpMethod.Get, "/api/v1/me")
        if (!r.status.isSuccess()) throw errorOf(r)
        // The endpoint wraps the user in an envelope, and only the user is returned.
        return r.body<MeResponse>().user
    }

}
