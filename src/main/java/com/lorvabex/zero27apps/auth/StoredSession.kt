package com.lorvabex.zero27apps.auth

import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json

object StoredSession {
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = true
    }

    fun read(store: EncryptedStringStore): UserSession? {
        val encoded = store.load() ?: return null
        return runCatching { json.decodeFromString(UserSession.serializer(), encoded) }.getOrNull()
    }

    /**
     * The persisted access token, or null when there's no stored session or its token
     * already needs a refresh. The token's signature is never verified on-device.
     */
    fun accessToken(store: EncryptedStringStore, nowMillis: Long = System.currentTimeMillis()): String? {
        val session = read(store) ?: return null
        if (SessionExpiry.needsRefresh(session, nowMillis)) return null
        return session.accessToken
    }
}
