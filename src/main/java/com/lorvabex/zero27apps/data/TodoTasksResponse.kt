/*
 * One page of to-do tasks; absent JSON fields decode as an empty list and a null cursor.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoTasksResponse(
    val tasks: List<TodoTaskDto> = emptyList(),
    val nextCursor: String? = null
)
