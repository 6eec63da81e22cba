/*
 * Carries one member's balance, read from the JSON keys member_id, display_name and amount_minor
 * through SerialName.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweBalanceDto(
    @SerialName("member_id") val memberId: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("amount_minor") val amountMinor: Long,
)
