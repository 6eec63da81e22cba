package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A ledger line: an expense or a settlement, with its shares. */
@Serializable
data class OweMovementDto(
    val id: String,
    val kind: String = "expense",
    val description: String = "",
    @SerialName("amount_minor") val amountMinor: Long = 0,
    @SerialName("occurred_on") val occurredOn: String = "",
    @SerialName("paid_by") val paidBy: String = "",
    @SerialName("category_id") val categoryId: String? = null,
    val shares: List<OweShareDto> = emptyList(),
)
