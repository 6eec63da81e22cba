package com.lorvabex.zero27apps.auth

import com.lorvabex.zero27apps.StringStore
import java.util.Base64

/**
 * Persists UTF-8 strings as a Base64-encoded ciphertext under one key.
 * Unreadable/wrong-key values are cleared internally and surface as null.
 */
class EncryptedStringStore(
    private val cipher: SecretCipher,
    private val store: StringStore,
    private val key: String,
) {
    fun save(plain: String) {
        val envelope = cipher.encrypt(plain.encodeToByteArray())
        store.put(key, Base64.getEncoder().encodeToString(envelope))
    }

    fun load(): String? {
        val encoded = store.get(key) ?: return null
        return try {
            cipher.decrypt(Base64.getDecoder().decode(encoded)).decodeToString()
        } catch (e: Exception) {
            // Unreadable (e.g. wrapping key invalidated). Drop the corrupt envelope so this
            // slot doesn't keep failing every launch and is free to store fresh data.
            store.remove(key)
            null
        }
    }

    fun clear() {
        store.remove(key)
    }
}
