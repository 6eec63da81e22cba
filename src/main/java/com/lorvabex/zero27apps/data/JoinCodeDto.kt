/*
 * Serializable join-code record whose expires_at key maps to expiresAt; absent keys decode as
 * empty strings.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class JoinCodeDto(
    val id: String = "",
    val code: String = "",
    @SerialName("expires_at") val expiresAt: String = "",
    val path: String = "",
)
