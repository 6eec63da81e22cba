/*
 * Contract for reading, writing and deleting string values by key.
 */
package com.lorvabex.zero27apps

/** Key-value string storage. */
interface StringStore {
    fun get(key: String): String?
    fun put(key: String, value: String)
    fun remove(key: String)
}
