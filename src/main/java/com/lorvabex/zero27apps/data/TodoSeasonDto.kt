/*
 * Serializable season record; fields missing from the JSON fall back to an infinite, unclosed
 * period with no rows.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoSeasonDto(
    val number: Int,
    val period: String = "infinite",
    val startedOn: String = "",
    val closedOn: String? = null,
    val rows: List<TodoPowerRow> = emptyList(),
)
