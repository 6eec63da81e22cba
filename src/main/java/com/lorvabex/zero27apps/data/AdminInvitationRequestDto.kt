/*
 * Serializable invitation request in which every field has a default, so absent JSON keys decode
 * to empty values, with state pending.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AdminInvitationRequestDto(
    val id: String = "",
    val requester: RequestRequesterDto = RequestRequesterDto(),
    val amount: Int = 0,
    val reason: String? = null,
    val state: String = "pending",
    @SerialName("created_at") val createdAt: String = "",
)
