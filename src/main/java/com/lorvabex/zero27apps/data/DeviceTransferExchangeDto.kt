/*
 * Serializable record for a transfer exchange whose snake_case keys map onto camelCase properties,
 * and every field may be omitted from input.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceTransferExchangeDto(
    @SerialName("transfer_id") val transferId: String = "",
    val email: String = "",
    @SerialName("token_hash") val tokenHash: String = "",
    @SerialName("expires_at") val expiresAt: String = ""
)
