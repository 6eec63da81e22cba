/*
 * Serializable member share whose serialized keys are member_id and amount_minor, not the property
 * names.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweShareDto(@SerialName("member_id") val memberId: String, @SerialName("amount_minor") val amountMinor: Long)
