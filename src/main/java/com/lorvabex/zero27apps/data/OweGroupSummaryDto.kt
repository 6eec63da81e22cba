/*
 * Holds a group's money summary decoded by kotlinx.serialization, with snake_case JSON keys mapped
 * to Kotlin names; months uses its own name as its key.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so a payload missing a key still decodes, giving zero totals,
 * empty lists or a null first date.
 */
@Serializable
data class OweGroupSummaryDto(
    @SerialName("month_total") val monthTotal: Long = 0,
    @SerialName("previous_month_total") val previousMonthTotal: Long = 0,
    @SerialName("expenses_total") val expensesTotal: Long = 0,
    @SerialName("payments_total") val paymentsTotal: Long = 0,
    @SerialName("category_totals") val categoryTotals: List<OweCategoryTotalDto> = emptyList(),
    @SerialName("category_history") val categoryHistory: List<OweCategoryTotalDto> = emptyList(),
    @SerialName("people_totals") val peopleTotals: List<OweSummaryPersonDto> = emptyList(),
    val months: List<OweSummaryMonthDto> = emptyList(),
    @SerialName("first_movement_on") val firstMovementOn: String? = null,
)
