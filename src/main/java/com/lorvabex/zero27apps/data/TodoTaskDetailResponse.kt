package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/** A task with its period history. */
@Serializable
data class TodoTaskDetailResponse(
    val task: TodoTaskDto? = null,
    val occurrences: List<TodoOccurrenceDto> = emptyList(),
)
