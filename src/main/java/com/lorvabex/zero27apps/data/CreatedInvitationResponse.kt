/*
 * Serializable reply with an optional invitation, token and path, all defaulted when missing.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class CreatedInvitationResponse(
    val invitation: MemberInvitationDto? = null,
    val token: String = "",
    val path: String = ""
)
