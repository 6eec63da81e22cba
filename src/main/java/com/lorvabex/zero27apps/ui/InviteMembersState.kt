/*
 * Groups what the member-invitation view reads into one immutable value: a loading flag, quota,
 * four DTO lists and an optional error.
 */
package com.lorvabex.zero27apps.ui

import com.lorvabex.zero27apps.data.AdminInvitationRequestDto
import com.lorvabex.zero27apps.data.InvitationQuotaDto
import com.lorvabex.zero27apps.data.InvitationRequestDto
import com.lorvabex.zero27apps.data.InviteeDto
import com.lorvabex.zero27apps.data.MemberInvitationDto

/**
 * Each field has a default, so a no-argument call yields an empty, idle state.
 */
data class InviteMembersState(
    val loading: Boolean = false,
    val quota: InvitationQuotaDto? = null,
    val invitations: List<MemberInvitationDto> = emptyList(),
    val invitees: List<InviteeDto> = emptyList(),
    val requests: List<InvitationRequestDto> = emptyList(),
    val adminRequests: List<AdminInvitationRequestDto> = emptyList(),
    val error: InviteMembersError? = null
)
