package com.lorvabex.zero27apps.ui.screens

import android.content.Context
import android.os.Build
import androidx.core.content.ContextCompat
import com.lorvabex.zero27apps.data.NotificationGroupDto
import com.lorvabex.zero27apps.data.NotificationTypeDto
import com.lorvabex.zero27apps.ui.i18n.Strings

/** Resuelve la clave de tipo al rótulo localizado del catálogo. */
internal fun notificationTypeLabel(key: String, strings: Strings): String = when (key) {
    "owe_no.movement_created" -> strings.notificationMovementCreated
    "owe_no.movement_changed" -> strings.notificationMovementChanged
    "todo.task" -> strings.notificationTodoTask
    "todo.season" -> strings.notificationTodoSeason
    "todo.overdue" -> strings.notificationTodoOverdue
    "todo.request" -> strings.notificationTodoRequest
    "invitation.requested" -> strings.notificationInvitationRequested
    "invitation.request_resolved" -> strings.notificationInvitationResolved
    else -> key
}

/** Aplica [enabled] a los tipos [keys] de [groups]; el resto queda igual. */
internal fun applyNotificationToggle(
    groups: List<NotificationGroupDto>,
    keys: Set<String>,
    enabled: Boolean,
): List<NotificationGroupDto> = groups.map { group ->
    group.copy(
        types = group.types.map {
            // Keys are matched in every group, so a type listed in two groups changes in both.
            // Keys found in no group are ignored, and an empty set returns copies with the same
            // values.
            if (it.key in keys) it.copy(enabled = enabled) else it
        },
    )
}

/** Tipos silenciados (toggle apagado) del estado actual de [groups]. */
internal fun mutedNotificationKeys(groups: List<NotificationGroupDto>): List<String> =
    groups.flatMap { it.types }.filter { !it.enabled }.map { it.key }

/** Nota de estado del push desde el valor de estado del servidor. */
internal fun pushStatusNote(
    status: String?,
    strings: Strings,
    ready: String,
): String = when (status) {
    // Null means no status yet. Any status not listed here is shown to the user as the raw server
    // value.
    null -> strings.pushUnknown
    "ok" -> ready
    "no_session" -> strings.pushNoSession
    "registering" -> strings.checking
    else -> status
}

/** ¿Tiene el sistema el permiso de notificaciones (POST_NOTIFICATIONS en 33+)? */
internal fun notificationsAllowed(context: Context): Boolean =
    Build.VERSION.SDK_INT < 33 ||
        ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.POST_NOTIFICATIONS,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED
