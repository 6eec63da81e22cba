package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoCandidatesResponse(val users: List<TodoCandidateDto> = emptyList())
