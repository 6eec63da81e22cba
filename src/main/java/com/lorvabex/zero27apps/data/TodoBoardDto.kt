/*
 * A board snapshot whose fields all have defaults, so decoding accepts JSON that leaves out any
 * key.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoBoardDto(
    val seasonNumber: Int = 1,
    val period: String = "infinite",
    val startedOn: String = "",
    val rows: List<TodoPowerRow> = emptyList(),
)
