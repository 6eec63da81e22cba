package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A member the import creates for an imported [name], optionally tied to an account. */
@Serializable
data class OweImportNewMember(
    val name: String,
    @SerialName("display_name") val displayName: String,
    @SerialName("invitee_id") val inviteeId: String? = null,
)
