package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweCategoryList(val categories: List<OweCategoryDto> = emptyList())
