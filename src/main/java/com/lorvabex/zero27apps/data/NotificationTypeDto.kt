/*
 * A notification type named by its key, enabled unless the input says otherwise.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationTypeDto(
    val key: String,
    val enabled: Boolean = true
)
