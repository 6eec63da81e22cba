/*
 * Decodes the count under revoked, which reads as zero when the field is absent.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RevokeOthersResponse(
    @SerialName("revoked") val revoked: Int = 0,
)
