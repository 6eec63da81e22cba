package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class RedeemRequest(
    val email: String,
    val name: String? = null,
    val password: String? = null,
)
