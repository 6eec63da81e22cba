package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The signed-in user, as /api/v1/me returns it. */
@Serializable
data class UserDto(
    val id: String = "",
    @SerialName("display_name") val displayName: String = "",
    val role: String = "user",
    val locale: String = "en",
    val theme: String = "system",
)
