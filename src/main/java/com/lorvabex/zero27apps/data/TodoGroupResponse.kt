package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoGroupResponse(val group: TodoGroupDto? = null)
