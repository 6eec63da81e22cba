/*
 * Holds a transfer id and expiry; absent fields decode to empty strings.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceTransferIdDto(
    val id: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
)
