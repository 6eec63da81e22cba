/*
 * Serializable group of notification types under an optional module; both fields default when
 * absent.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationGroupDto(
    val module: NotificationModuleDto? = null,
    val types: List<NotificationTypeDto> = emptyList(),
)
