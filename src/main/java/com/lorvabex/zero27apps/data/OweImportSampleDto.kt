/*
 * Serializable sample of one imported row, tied to its source line; absent JSON keys take
 * defaults, with kind becoming "expense", and two flags mark derived or duplicate rows.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweImportSampleDto(
    val line: Int = 0,
    @SerialName("occurred_on") val occurredOn: String = "",
    val description: String = "",
    @SerialName("amount_minor") val amountMinor: Long = 0,
    val kind: String = "expense",
    val payer: String = "",
    val derived: Boolean = false,
    val duplicate: Boolean = false,
)
