/*
 * Decoded transfer status with id, state, expiry and an optional use time.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceTransferStatusDto(
    val id: String = "",
    val state: String = "pending",
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("used_at") val usedAt: String? = null,
)
