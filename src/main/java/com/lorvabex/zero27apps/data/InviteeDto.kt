/*
 * Serializable invitee record; snake_case JSON keys map through @SerialName, and absent keys
 * decode to the shown defaults.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InviteeDto(
    val id: String = "",
    @SerialName("display_name") val displayName: String = "",
    val level: Int? = null,
    val state: String = "active",
    @SerialName("joined_at") val joinedAt: String = "",
)
