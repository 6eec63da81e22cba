package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoTaskResponse(val task: TodoTaskDto? = null)
