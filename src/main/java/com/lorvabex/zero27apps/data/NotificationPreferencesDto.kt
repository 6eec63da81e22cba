/*
 * Pairs a device with its notification groups, and missing groups decode as an empty list.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationPreferencesDto(
    val device: NotificationDeviceDto,
    val groups: List<NotificationGroupDto> = emptyList()
)
