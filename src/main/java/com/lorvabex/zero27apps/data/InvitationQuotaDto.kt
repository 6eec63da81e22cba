/*
 * Holds invitation quota counters, an unlimited flag and any pending request, decoded with
 * kotlinx.serialization.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Each property has a default, so absent keys decode as null, zero or false.
 */
@Serializable
data class InvitationQuotaDto(
    val level: Int? = null,
    val base: Int = 0,
    val granted: Int = 0,
    val used: Int = 0,
    val reserved: Int = 0,
    val remaining: Int = 0,
    val unlimited: Boolean = false,
    @SerialName("pending_request") val pendingRequest: PendingInvitationRequestDto? = null
)
