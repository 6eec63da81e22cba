/*
 * Holds a pending invitation request decoded from JSON; any field missing from the input falls
 * back to an empty string or zero.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PendingInvitationRequestDto(
    val id: String = "",
    val amount: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
)
