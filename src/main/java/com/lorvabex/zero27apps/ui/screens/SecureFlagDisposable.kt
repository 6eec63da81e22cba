package com.lorvabex.zero27apps.ui.screens

import android.app.Activity
import android.view.WindowManager
import androidx.compose.runtime.DisposableEffectResult

/**
 * Resultado de `DisposableEffect`: al desecharse limpia FLAG_SECURE
 * de la ventana y llama a onStop.
 */
class SecureFlagDisposable(
    private val activity: Activity?,
    private val onStop: () -> Unit,
) : DisposableEffectResult {
    /**
     * FLAG_SECURE is cleared before onStop runs. With a null activity or window the clearing is
     * skipped, but onStop still runs.
     */
    override fun dispose() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        onStop()
    }
}
