/*
 * Serializable value that pairs a name with a Long total for kotlinx.serialization.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweCategoryTotalDto(
    val name: String,
    val total: Long,
)
