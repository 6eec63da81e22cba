/*
 * Serializable preferences payload: a push flag written as push_enabled, plus a list of muted
 * strings.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreferencesBody(
    @SerialName("push_enabled") val pushEnabled: Boolean,
    val muted: List<String>,
)
