package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Something an imported name can map to; kind "member" is an existing group member. */
@Serializable
data class OweMappingOptionDto(
    val id: String,
    @SerialName("display_name") val displayName: String = "",
    val kind: String = "member",
)
