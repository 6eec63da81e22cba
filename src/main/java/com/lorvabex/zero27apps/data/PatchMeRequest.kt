package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Request body for patching the current user.
 *
 * All fields are optional and default to null.
 */
@Serializable
data class PatchMeRequest(
    @SerialName("display_name")
    val displayName: String? = null,
    val locale: String? = null,
    val theme: String? = null,
)
