package com.lorvabex.zero27apps.ui

import android.app.Application
import com.lorvabex.zero27apps.FcmRegistrar
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * Reprèn l'espera amb l'[identificador][FcmRegistrar.deviceId] si el registre ha anat bé, o amb `null` si no.
 */
internal fun AppViewModel.registerPushCallback(
    continuation: CancellableContinuation<String?>,
): (Result<String>) -> Unit = { result ->
    if (continuation.isActive) {
        // The isActive check stops a second resume or one after cancellation; any failure resumes
        // with null instead of throwing.
        continuation.resume(
            if (result.isSuccess) FcmRegistrar(getApplication<Application>()).deviceId() else null,
        )
    }
}
