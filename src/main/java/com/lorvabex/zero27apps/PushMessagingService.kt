package com.lorvabex.zero27apps

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.lorvabex.zero27apps.prefs.PrefsStringStore
import com.lorvabex.zero27apps.ui.i18n.AppStrings
import java.util.Locale

/** Renders data-only push messages as local notifications. */
class PushMessagingService : FirebaseMessagingService() {
    override fun onNewToken(token: String) {
        FcmRegistrar(applicationContext).registerToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        val language = Locale.getDefault().language
        val strings = AppStrings.forLanguage(language)
        val masked = PrefsStringStore(applicationContext)
            .get("privacy.masked") == "true"
        val title = PushText.title(data["module"])
        val manager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Called for every message, so the channel exists before notify runs.
        manager.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, "027Apps events", NotificationManager.IMPORTANCE_DEFAULT)
        )
        val isInviteRequest = data["key"] == "push.invitation_requested" ||
            data["key"] == "push.invitation_request_resolved"
        val isTodo = data["key"]?.startsWith(TODO_PREFIX) == true
        val start = when {
            isInviteRequest -> "invite"
            isTodo -> "todo_group"
            else -> "owe_group"
        }
        val target = data["target"]
        val open = Intent(this, MainActivity::class.java)
            .putExtra("start", start)
        if (target != null) open.putExtra("group", target)
        // The request code comes from the target's hash, so taps for the same group share one
        // PendingIntent and FLAG_UPDATE_CURRENT gives it the newest extras. Messages without a
        // target all share code 0.
        val pending = PendingIntent.getActivity(
            this,
            target?.hashCode() ?: 0,
            open,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val builder = NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(title)
            .setContentText(PushText.body(data, masked, language, strings.pushEvent))
            .setContentIntent(pending)
            .setAutoCancel(true)
        // Current millis cut to Int serves as the id, so messages arriving in the same millisecond
        // share an id and the later one replaces the earlier.
        val notificationId = System.currentTimeMillis().toInt()
        val requestId = data["request_id"]
        // Buttons are added only for the exact request-created key with a non-blank request_id.
        // The notification id is passed so the actions can refer to this notification.
        if (data["key"] == TODO_REQUEST && !requestId.isNullOrBlank()) {
            TodoRequestActionReceiver.actions(this, requestId, notificationId)
                .forEach(builder::addAction)
        }
        manager.notify(notificationId, builder.build())
    }

    private companion object {
        const val CHANNEL_ID: String = "027apps.events"
        const val TODO_PREFIX: String = "push.todo_"
        const val TODO_REQUEST: String = "push.todo_request_created"
    }
}
