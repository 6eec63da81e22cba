package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoGroupsResponse(val groups: List<TodoGroupDto> = emptyList())
