/*
 * Serializable module with key and name, both required during decoding.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class NotificationModuleDto(
    val key: String,
    val name: String,
)
