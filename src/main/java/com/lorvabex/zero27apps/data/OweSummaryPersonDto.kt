package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Single person row with paid and consumed totals.
 */
@Serializable
data class OweSummaryPersonDto(
    @SerialName("member_id") val memberId: String,
    val name: String,
    /** Total paid by this member */
    val paid: Long,
    /** Total consumed by this member */
    val consumed: Long,
)
