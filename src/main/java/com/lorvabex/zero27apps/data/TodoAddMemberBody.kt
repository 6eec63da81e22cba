/*
 * Serializable request body carrying one user ID, written to JSON as user_id.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TodoAddMemberBody(
    @SerialName("user_id") val userId: String,
)
