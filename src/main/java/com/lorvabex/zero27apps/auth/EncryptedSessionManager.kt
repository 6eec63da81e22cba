package com.lorvabex.zero27apps.auth

import io.github.jan.supabase.auth.SessionManager
import io.github.jan.supabase.auth.exception.NoSessionFoundException
import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json

/**
 * A [SessionManager] that encrypts the session at rest through [EncryptedStringStore].
 *
 * A stored session that can't be decoded is cleared, so it doesn't keep failing on
 * every launch.
 */
class EncryptedSessionManager(
    private val store: EncryptedStringStore,
) : SessionManager {

    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    override suspend fun saveSession(session: UserSession) {
        store.save(json.encodeToString(UserSession.serializer(), session))
    }

    override suspend fun loadSession(): UserSession {
        // Auth reads NoSessionFoundException as "nothing stored" (a signed-out start).
        val raw = store.load() ?: throw NoSessionFoundException()
        return try {
            json.decodeFromString(UserSession.serializer(), raw)
        } catch (e: Exception) {
            store.clear()
            throw IllegalStateException("Stored session is unreadable", e)
        }
    }

    override suspend fun deleteSession() = store.clear()
}
