/*
 * Unit tests for the app's plain rules, with no Android runtime: server URL normalizing, the store
 * of known instances, start-action ids, changelog language fallback and push notification text.
 * Each test calls the rule directly and compares its result with fixed values. MapStore backs
 * InstanceStore with an in-memory map, so every write stays in that map.
 */
package com.lorvabex.zero27apps

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** A [StringStore] kept in a map, standing in for SharedPreferences. */
class MapStore : StringStore {
    /**
     * Public so a test can read back what a store wrote; a put on an existing key overwrites it,
     * and a remove of a missing key does nothing.
     */
    val values = mutableMapOf<String, String>()
    override fun get(key: String) = values[key]
    override fun put(key: String, value: String) { values[key] = value }
    override fun remove(key: String) { values.remove(key) }
}

class RulesTest {

    /**
     * The cases show that normalize trims spaces and a trailing slash. Plain http is refused
     * unless requireHttps is false, and even then the IP address passes while the host name does
     * not. A path, a query or another scheme gives null.
     */
    @Test fun serverUrlNormalizes() {
        assertEquals("https://a.example:8443", ServerUrl.normalize(" https://a.example:8443/ "))
        assertNull(ServerUrl.normalize("http://a.example"))
        assertNull(ServerUrl.normalize("http://192.168.1.2"))
        assertEquals("http://192.168.1.2", ServerUrl.normalize("http://192.168.1.2", requireHttps = false))
        assertNull(ServerUrl.normalize("http://a.example", requireHttps = false))
        assertNull(ServerUrl.normalize("https://a.example/path"))
        assertNull(ServerUrl.normalize("https://a.example?x=1"))
        assertNull(ServerUrl.normalize("ftp://a.example"))
    }

    /**
     * Traced: remember only adds to known() and leaves current() alone. save adds and switches,
     * setting isOverridden. known() keeps the default first, then the order of addition.
     * Forgetting the current instance falls back to the default. Saving the default clears the
     * override, and pinCurrent returns the current URL and sets it again.
     */
    @Test fun instanceStoreRemembersSavesAndForgets() {
        val store = InstanceStore(MapStore(), "https://default.example")
        assertEquals("https://default.example", store.current())
        store.remember("https://b.example")
        assertEquals("https://default.example", store.current())
        store.save("https://c.example")
        assertEquals("https://c.example", store.current())
        assertTrue(store.isOverridden)
        assertEquals(listOf("https://default.example", "https://b.example", "https://c.example"), store.known())
        store.forget("https://c.example")
        assertEquals("https://default.example", store.current())
        assertEquals(listOf("https://default.example", "https://b.example"), store.known())
        store.save("https://default.example")
        assertFalse(store.isOverridden)
        assertEquals("https://default.example", store.pinCurrent())
        assertTrue(store.isOverridden)
    }

    /**
     * Only accepted ids map to a target: "settings" gives null, and the bare "new_task" without
     * its module prefix is not accepted.
     */
    @Test fun startActionsMapToTargets() {
        assertEquals(StartTarget.TODO_NEW_TASK, StartAction.targetOf("todo_new_task"))
        assertEquals(StartTarget.OWE_GROUP, StartAction.targetOf("owe_group"))
        assertNull(StartAction.targetOf("settings"))
        assertFalse("new_task" in StartAction.accepted)
    }

    /**
     * "es-ES" finds the "es" notes by its language part; "ca" has no notes, so the English ones
     * are used.
     */
    @Test fun changelogFallsBackToEnglish() {
        val entry = ChangelogEntry("1.0", "2026-01-01", mapOf("en" to listOf("Fixed"), "es" to listOf("Corregido")))
        assertEquals(listOf("Corregido"), Changelog.notesFor(entry, "es-ES"))
        assertEquals(listOf("Fixed"), Changelog.notesFor(entry, "ca"))
    }

    /**
     * Amounts are minor units: "1250" EUR in "es" gives 12,50 with a no-break space before €.
     * Masking drops only the amount slot, an empty map gives the fallback, and a "key" chooses a
     * template filled from the other entries.
     */
    @Test fun pushBodiesFillSlotsAndMaskAmounts() {
        val owe = mapOf("description" to "Dinner", "group" to "Trip", "actor" to "Ana", "amount" to "1250", "currency" to "EUR")
        assertEquals("Dinner · Trip · Ana · 12,50\u00a0€", PushText.body(owe, masked = false, locale = "es", fallback = "x"))
        assertEquals("Dinner · Trip · Ana", PushText.body(owe, masked = true, locale = "es", fallback = "x"))
        assertEquals("fallback", PushText.body(emptyMap(), masked = false, locale = "en", fallback = "fallback"))
        val todo = mapOf("key" to "push.todo_task_completed", "description" to "Dishes", "actor" to "Ana")
        assertEquals("Ana finished «Dishes»", PushText.body(todo, masked = false, locale = "en-GB", fallback = "x"))
        assertEquals("Request for 3 invitations",
            PushText.body(mapOf("key" to "push.invitation_requested", "seats" to "3"), false, "en", "x"))
        assertEquals("NotNow", PushText.title("todo"))
    }
}
