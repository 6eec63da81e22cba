package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/** Ranking row for Todo List power board. */
@Serializable
data class TodoPowerRow(
    val userId: String? = null,
    val displayName: String = "",
    val points: Int = 0,
    val tasksDone: Int = 0,
    val position: Int = 0,
)
