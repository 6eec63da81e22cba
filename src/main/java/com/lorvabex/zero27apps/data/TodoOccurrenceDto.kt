package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/**
 * Only id is required; an absent outcome decodes as "missed".
 */
@Serializable
data class TodoOccurrenceDto(
    val id: String,
    val periodStart: String = "",
    val periodEnd: String = "",
    val outcome: String = "missed",
    val completedAt: String? = null,
    val completedByName: String = ""
)
