package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweCategoryDto(
    val id: String,
    val name: String = "",
    val archived: Boolean = false,
)
