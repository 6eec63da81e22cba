/*
 * Sealed set of app-update lifecycle states, so an exhaustive when must handle each one.
 */
package com.lorvabex.zero27apps.ui

/**
 * App update lifecycle state.
 */
sealed interface UpdateState {
    data object None : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    /**
     * Only this state carries data, and sha256 defaults to null when no hash is supplied.
     */
    data class Available(
        val version: String,
        val apkUrl: String,
        val sha256: String? = null,
    ) : UpdateState
    data object Downloading : UpdateState
    data object Installing : UpdateState
    data object Failed : UpdateState
}
