/*
 * Holds an invitation preview decoded with kotlinx.serialization; every property has a default, so
 * a payload missing any key still decodes.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvitationPreviewDto(
    val state: String = "pending",
    val email: String? = null,
    val name: String? = null,
    @SerialName("requires_identity") val requiresIdentity: Boolean = false,
    val role: String = "user",
    @SerialName("role_applies") val roleApplies: Boolean = false,
    @SerialName("account_exists") val accountExists: Boolean = false,
    val locale: String = "en",
    @SerialName("expires_at") val expiresAt: String = "",
    @SerialName("inviter_name") val inviterName: String? = null,
    @SerialName("instance_name") val instanceName: String = "027Apps",
    val timezone: String = "UTC",
)
