/*
 * Holds one member decoded from JSON, with snake_case keys renamed.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent state, kind, blocked, userId and email take their defaults.
 */
@Serializable
data class OweMemberDto(
    val id: String,
    @SerialName("display_name") val displayName: String,
    val state: String = "active",
    @SerialName("user_id") val userId: String? = null,
    val kind: String = "user",
    val blocked: Boolean = false,
    val email: String? = null,
)
