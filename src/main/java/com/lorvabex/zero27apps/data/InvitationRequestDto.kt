package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** One of the member's own requests for more invitation quota. */
@Serializable
data class InvitationRequestDto(
    val id: String = "",
    val amount: Int = 0,
    val reason: String? = null,
    val state: String = "pending",
    @SerialName("created_at") val createdAt: String = "",
)
