/*
 * Decodes a device id and its push_enabled flag, which defaults to true when absent.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NotificationDeviceDto(
    val id: String,
    @SerialName("push_enabled") val pushEnabled: Boolean = true
)
