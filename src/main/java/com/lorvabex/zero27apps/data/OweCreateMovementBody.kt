/*
 * Request body for creating a movement, with snake_case JSON keys for the amount, date, payer and
 * category fields.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * categoryId defaults to null, so callers may leave the category unset.
 */
@Serializable
data class OweCreateMovementBody(
    val kind: String,
    val description: String,
    @SerialName("amount_minor") val amountMinor: Long,
    @SerialName("occurred_on") val occurredOn: String,
    @SerialName("paid_by") val paidBy: String,
    @SerialName("category_id") val categoryId: String? = null,
    val participants: List<OweParticipantBody>,
)
