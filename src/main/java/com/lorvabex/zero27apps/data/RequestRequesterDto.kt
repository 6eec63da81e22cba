/*
 * Decodes a requester's JSON record; a missing id or display_name becomes an empty string, and a
 * missing level stays null.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RequestRequesterDto(
    @SerialName("id") val id: String = "",
    @SerialName("display_name") val displayName: String = "",
    @SerialName("level") val level: Int? = null,
)
