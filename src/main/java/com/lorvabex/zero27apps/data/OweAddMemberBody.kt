/*
 * Serializable member data with a required display name and an optional invitee id, using
 * snake_case keys.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OweAddMemberBody(
    @SerialName("display_name")
    val displayName: String,
    @SerialName("invitee_id")
    val inviteeId: String? = null
)
