/*
 * Serializable month total; absent categories decode to an empty list.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class OweSummaryMonthDto(
    val month: String,
    val total: Long,
    val categories: List<OweCategoryTotalDto> = emptyList()
)
