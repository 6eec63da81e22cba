package com.lorvabex.zero27apps.update

import com.lorvabex.zero27apps.StringStore

/** Throttles update checks to once per interval. Stores the last
 *  check time through [StringStore]. */
class UpdateThrottle(
    private val store: StringStore,
    private val intervalMs: Long = DEFAULT_INTERVAL_MS,
    private val now: () -> Long = System::currentTimeMillis,
) {
    /** True when no check has been recorded yet or the interval has elapsed. */
    fun shouldCheck(): Boolean {
        // A missing or unparseable stored value counts as never checked.
        val last = store.get(KEY)?.toLongOrNull() ?: return true
        // If the clock moved back, the difference is negative and checks wait.
        return (now() - last) >= intervalMs
    }

    /** Epoch millis of the last recorded check, or null if never checked. */
    fun lastCheckAt(): Long? = store.get(KEY)?.toLongOrNull()

    /** Records that a check just happened. */
    fun markChecked() {
        store.put(KEY, now().toString())
    }

    companion object {
        /** Default interval between checks: 6 hours. */
        const val DEFAULT_INTERVAL_MS: Long = 6L * 60L * 60L * 1000L
        const val KEY = "update_checked_at"
    }
}
