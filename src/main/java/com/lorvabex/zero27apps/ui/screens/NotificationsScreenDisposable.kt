/*
 * Packages a lifecycle observer's removal as the cleanup a Compose DisposableEffect runs on
 * leaving composition.
 */
package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class NotificationsScreenDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        // Without this removal, the observer would keep receiving lifecycle events after the
        // screen is gone.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
