package com.lorvabex.zero27apps.ui.screens

import com.lorvabex.zero27apps.data.TodoGroupDto

/**
 * Holds the group a task form is for; the group may be null.
 */
data class TodoTaskFormTarget(
    val group: TodoGroupDto?
)
