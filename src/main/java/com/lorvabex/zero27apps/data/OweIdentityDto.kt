package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An account that can be invited to or linked with a group member. */
@Serializable
data class OweIdentityDto(
    val id: String,
    @SerialName("display_name") val displayName: String = "",
    val email: String? = null,
)
