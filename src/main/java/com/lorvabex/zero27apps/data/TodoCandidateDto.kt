package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A user that can be added to a to-do group (from /api/v1/users). */
@Serializable
data class TodoCandidateDto(
    val id: String,
    @SerialName("display_name") val displayName: String = "",
)
