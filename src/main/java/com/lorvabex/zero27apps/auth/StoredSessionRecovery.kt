package com.lorvabex.zero27apps.auth

import io.github.jan.supabase.auth.user.UserSession
import kotlinx.serialization.json.Json

private val json = Json { ignoreUnknownKeys = true }

/**
 * Decodes a persisted session, or null when the stored value is absent or not a
 * decodable session.
 *
 * Lenient parsing: unknown keys are ignored, and a value that fails to decode yields
 * null instead of throwing.
 */
internal fun storedSessionOf(plain: String?): UserSession? =
    plain?.let { runCatching { json.decodeFromString(UserSession.serializer(), it) }.getOrNull() }
