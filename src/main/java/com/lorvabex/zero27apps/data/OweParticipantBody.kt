/*
 * Serializable participant entry with snake_case keys, where amount_minor is optional and decodes
 * as null when absent.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweParticipantBody(
    @SerialName("member_id") val memberId: String,
    @SerialName("amount_minor") val amountMinor: Long? = null,
)
