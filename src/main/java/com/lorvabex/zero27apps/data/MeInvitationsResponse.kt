/*
 * Bundles one quota with lists of invitations, invitees and requests; any key missing from the
 * input decodes to a default quota or an empty list.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class MeInvitationsResponse(
    val quota: InvitationQuotaDto = InvitationQuotaDto(),
    val invitations: List<MemberInvitationDto> = emptyList(),
    val invitees: List<InviteeDto> = emptyList(),
    val requests: List<InvitationRequestDto> = emptyList(),
)
