/*
 * Serializable member-invitation record; every field has a default, so absent JSON keys still
 * decode, and SerialName maps two snake_case keys.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MemberInvitationDto(
    val id: String = "",
    val state: String = "pending",
    val source: String = "member",
    @SerialName("expires_at") val expiresAt: String = "",
    val path: String? = null,
    @SerialName("created_at") val createdAt: String = "",
)
