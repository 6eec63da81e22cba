package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class RequestInvitationQuotaBody(
    val amount: Int,
    val reason: String? = null,
)
