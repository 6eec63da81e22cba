/*
 * Serializable request record for a group's task, with state and timestamps kept as strings.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/**
 * Decoding requires id, groupId and taskId; any other field that is absent takes its default.
 */
@Serializable
data class TodoRequestDto(
    val id: String,
    val groupId: String,
    val taskId: String,
    val requesterId: String? = null,
    val state: String = "pending",
    val createdAt: String = "",
    val expiresAt: String = "",
    val resolvedAt: String? = null,
    val taskTitle: String = "",
    val groupName: String = "",
    val requesterName: String = ""
)
