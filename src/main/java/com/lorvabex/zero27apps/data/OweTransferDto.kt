package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A transfer of an amount from one member to another.
 */
@Serializable
data class OweTransferDto(
    /** Paying member */
    val from: String,
    /** Receiving member */
    val to: String,
    /** Amount to transfer, in minor units */
    @SerialName("amount_minor") val amountMinor: Long,
)
