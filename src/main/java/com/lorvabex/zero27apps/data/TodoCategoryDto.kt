package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

/**
 * Missing emoji, color or sortOrder fields decode to these defaults rather than failing.
 */
@Serializable
data class TodoCategoryDto(
	val id: String,
	val name: String,
	val emoji: String = "📌",
	val color: String = "slate",
	val sortOrder: Int = 0,
)
