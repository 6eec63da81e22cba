package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoSeasonsResponse(val seasons: List<TodoSeasonDto> = emptyList())
