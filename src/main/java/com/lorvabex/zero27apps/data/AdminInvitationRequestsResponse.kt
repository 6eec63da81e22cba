/*
 * Wraps the request list; an absent requests key decodes to an empty list.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class AdminInvitationRequestsResponse(
    val requests: List<AdminInvitationRequestDto> = emptyList(),
)
