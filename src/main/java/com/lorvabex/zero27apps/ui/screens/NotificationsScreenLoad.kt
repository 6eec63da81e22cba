package com.lorvabex.zero27apps.ui.screens

import androidx.compose.runtime.MutableState
import com.lorvabex.zero27apps.data.ApiClient
import com.lorvabex.zero27apps.data.NotificationPreferencesDto
import com.lorvabex.zero27apps.ui.i18n.Strings

/** Lanza la carga de las preferencias de notificación de la pantalla. */
private suspend fun notificationsScreenLoad(
    deviceId: String?,
    loading: MutableState<Boolean>,
    errorText: MutableState<String?>,
    api: ApiClient,
    prefs: MutableState<NotificationPreferencesDto?>,
    strings: Strings,
) = loadNotifications(deviceId, loading, errorText, api, prefs, strings)
