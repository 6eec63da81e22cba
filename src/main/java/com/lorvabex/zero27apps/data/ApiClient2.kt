package com.lorvabex.zero27apps.data

/** Default callback that always reports false. */
internal class ApiClient2 {
    /**
     * Always false, with no work done, so callers see a negative answer.
     */
    suspend operator fun invoke(): Boolean = false
}
