/*
 * Pairs a calendar month with a Long amount, with value equality from the data class.
 */
package com.lorvabex.zero27apps.ui.screens

import java.time.YearMonth

internal data class MonthBar(
    val month: YearMonth,
    val amount: Long,
)
