package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class TodoCategoriesResponse(val categories: List<TodoCategoryDto> = emptyList())
