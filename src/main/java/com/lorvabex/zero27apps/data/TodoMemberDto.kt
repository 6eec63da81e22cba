package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoMemberDto(
    val userId: String,
    val displayName: String = "",
    val role: String = "member",
)
