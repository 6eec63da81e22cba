package com.lorvabex.zero27apps

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * The instance URL this device talks to: the build flavor's [defaultUrl] until
 * a custom one is saved, which then overrides it. Backed by a [StringStore].
 */
internal class InstanceStore(private val store: StringStore, private val defaultUrl: String) {
    private val json = Json { ignoreUnknownKeys = true }

    /** The active instance: the saved override, or the flavor [defaultUrl]. */
    fun current(): String = store.get(CURRENT) ?: defaultUrl

    /**
     * Whether the device is on a user-pinned instance rather than the flavor default.
     */
    val isOverridden: Boolean get() = store.get(CURRENT) != null

    /** The instances worth offering: the flavor default first, then every one
     *  remembered, then the current one, deduplicated. */
    fun known(): List<String> =
        (listOf(defaultUrl) + decode(store.get(KNOWN)) + listOf(current())).distinct()

    /** Appends [url] to the known list without changing the active instance.
     *  The flavor default is not recorded (it is always offered by [known]). */
    fun remember(url: String) {
        if (url == defaultUrl) return
        // Duplicates are dropped, so the stored list keeps first-seen order.
        store.put(KNOWN, json.encodeToString(ListSerializer(String.serializer()), (known() + url).distinct()))
    }

    /** Switches the active instance to [url], remembering it too. Choosing the
     *  flavor default does NOT pin it (see [pinCurrent] for the explicit pin). */
    fun save(url: String) {
        remember(url)
        // Removing the override instead of storing the default lets isOverridden go back to false
        // and current() follow defaultUrl.
        val isDefault = url == defaultUrl
        if (isDefault) store.remove(CURRENT) else store.put(CURRENT, url)
    }

    /** Explicitly pins the active instance to the current instance (a user's
     *  override or the flavor default) -- what save() declines to do for the
     *  default URL. */
    fun pinCurrent(): String { val url = current(); store.put(CURRENT, url); return url }

    /** Forgets [url]: drops it from the list, and if it was active the default
     *  becomes active again. */
    fun forget(url: String) {
        if (url == defaultUrl) return
        // If the stored history is unreadable, known() falls back to the default and current
        // instance, so this rewrites only those minus url.
        store.put(KNOWN, json.encodeToString(ListSerializer(String.serializer()), known().filter { it != url }.filter { it != defaultUrl }))
        // With the override gone, current() returns defaultUrl.
        if (current() == url) store.remove(CURRENT)
    }

    /**
     * Blank or unparsable history yields an empty list, so known() never fails on corrupt storage.
     */
    private fun decode(raw: String?): List<String> =
        if (raw.isNullOrBlank()) emptyList()
        else runCatching { json.decodeFromString(ListSerializer(String.serializer()), raw) }.getOrDefault(emptyList())

    companion object {
        const val CURRENT = "instance_url"
        const val KNOWN = "instance_history"
    }
}
