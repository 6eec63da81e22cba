package com.lorvabex.zero27apps.widget

import android.content.Context
import com.lorvabex.zero27apps.StringStore
import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.KeystoreSecretCipher
import com.lorvabex.zero27apps.auth.SecretCipher
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import kotlinx.serialization.json.Json

/**
 * Encrypted persistence for the [WidgetSnapshot] the widget renders.
 *
 * Uses a [KeystoreSecretCipher] wrapped in [EncryptedStringStore], under its own preference [KEY].
 */
class WidgetSnapshotStore(context: Context) {
    /**
     * The application context is used so the store never holds on to a shorter-lived caller
     * context.
     */
    private val store = EncryptedStringStore(
        cipher = KeystoreSecretCipher(),
        store = PrefsStringStore(context.applicationContext),
        key = KEY,
    )
    /**
     * Unknown keys are ignored so a stored snapshot with extra fields still decodes instead of
     * falling back to the empty default.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** The last persisted snapshot, or an empty default snapshot when none is stored or it can't be decoded. */
    fun read(): WidgetSnapshot =
        store.load()?.let { runCatching { json.decodeFromString<WidgetSnapshot>(it) }.getOrNull() }
            ?: WidgetSnapshot()

    /** Persists [snapshot] so the widget can render it. */
    fun write(snapshot: WidgetSnapshot) {
        store.save(json.encodeToString(WidgetSnapshot.serializer(), snapshot))
    }

    /** Drops the stored snapshot. */
    fun clear() = store.clear()

    private companion object {
        // Preference key the snapshot is stored under.
        const val KEY = "owe_widget"
    }
}
