package com.lorvabex.zero27apps.data

/** Default callback that does nothing. */
internal class ApiClient1 {
    /**
     * Operator lets the instance be called like a function; returns immediately.
     */
    suspend operator fun invoke() = Unit
}
