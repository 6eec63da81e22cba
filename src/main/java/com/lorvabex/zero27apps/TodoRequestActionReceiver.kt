package com.lorvabex.zero27apps

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.widget.Toast

import androidx.core.app.NotificationCompat

import com.lorvabex.zero27apps.auth.EncryptedStringStore
import com.lorvabex.zero27apps.auth.KeystoreSecretCipher
import com.lorvabex.zero27apps.auth.StoredSession
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.RefreshResult
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.ui.i18n.AppStrings

import io.ktor.client.engine.okhttp.OkHttp

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Handles the Accept / Deny buttons on a todo-request notification. Runs on goAsync,
 * resolves the instance from this device's own storage, and fails quietly: a failed
 * answer just shows a toast and leaves the notification up.
 */
class TodoRequestActionReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // A broadcast without a request id is dropped before goAsync is called, so no pending
        // result is left open.
        val requestId = intent.getStringExtra(EXTRA_REQUEST) ?: return
        val accept = intent.getBooleanExtra(EXTRA_ACCEPT, false)
        // 0 doubles as "no notification id"; the cancel below is skipped for it.
        val notificationId = intent.getIntExtra(EXTRA_NOTIFICATION, 0)
        val pending = goAsync()
        val appContext = context.applicationContext
        CoroutineScope(Dispatchers.IO).launch {
            val strings = AppStrings.forLanguage(Locale.getDefault().language)
            // runCatching turns any thrown failure, from storage or the network, into a failed
            // outcome, so the toast and finish still run.
            val outcome = runCatching { answer(appContext, requestId, accept) }
            val message = outcome.map { if (accept) strings.todoRequestAccepted else strings.todoRequestDenied }
                .getOrElse { strings.tryAgain }
            // Only dismiss the notification when the answer went through.
            if (outcome.isSuccess && notificationId != 0) {
                (appContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                    .cancel(notificationId)
            }
            withContext(Dispatchers.Main) { Toast.makeText(appContext, message, Toast.LENGTH_SHORT).show() }
            // Called last so the receiver stays alive until the coroutine's work and the toast are
            // done.
            pending.finish()
        }
    }

    private suspend fun answer(context: Context, requestId: String, accept: Boolean) {
        val prefs = PrefsStringStore(context)
        val url = InstanceStore(prefs, ServerUrl.RELEASE_DEFAULT).current()
        val store = EncryptedStringStore(KeystoreSecretCipher(), prefs, "session")
        val api = ApiClient(
            baseUrl = url,
            engine = OkHttp.create(),
            token = { StoredSession.accessToken(store) },
            // No session refresh from a notification tap.
            refresh = { RefreshResult.NoSession },
            protectionBypass = "",
        )
        try {
            if (accept) api.todoAcceptRequest(requestId) else api.todoDenyRequest(requestId)
        } finally {
            // The finally block closes the client even when the request throws; the exception
            // still propagates to runCatching in onReceive.
            api.close()
        }
    }

    companion object {
        /**
         * These keys are written by actions and read by onReceive, so both sides must change
         * together.
         */
        const val EXTRA_REQUEST = "request_id"
        const val EXTRA_ACCEPT = "accept"
        const val EXTRA_NOTIFICATION = "notification_id"

        /** Accept / Deny action pair for a notification about [requestId]. */
        fun actions(context: Context, requestId: String, notificationId: Int): Array<NotificationCompat.Action> {
            val strings = AppStrings.forLanguage(Locale.getDefault().language)
            fun action(accept: Boolean, label: String): NotificationCompat.Action {
                val intent = Intent(context, TodoRequestActionReceiver::class.java)
                    .putExtra(EXTRA_REQUEST, requestId)
                    .putExtra(EXTRA_ACCEPT, accept)
                    .putExtra(EXTRA_NOTIFICATION, notificationId)
                // The request code is the hash of the request id joined with "true" or "false",
                // e.g. "abctrue" and "abcfalse", keeping the two intents distinct.
                // FLAG_UPDATE_CURRENT replaces the extras if the same pair is built again.
                val pending = PendingIntent.getBroadcast(
                    context,
                    (requestId + accept).hashCode(),
                    intent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                )
                return NotificationCompat.Action.Builder(0, label, pending).build()
            }
            // Accept comes first, then Deny.
            return arrayOf(
                action(true, strings.todoAccept),
                action(false, strings.todoDeny),
            )
        }
    }
}
