package com.lorvabex.zero27apps.widget

import kotlinx.serialization.Serializable

/**
 * The data snapshot the widget renders: per-group balances plus the aggregated
 * owed-to-you / you-owe totals.
 */
@Serializable
data class WidgetSnapshot(
    val signedIn: Boolean = false,
    /** Currency of the aggregated net (e.g. "EUR"). */
    val currency: String = "EUR",
    /** Overall net in [currency] minor units. */
    val netMinor: Long = 0L,
    val owedToYouMinor: Long = 0L,
    val youOweMinor: Long = 0L,
    val groups: List<WidgetGroup> = emptyList(),
    /** Per-currency net rows. */
    val totals: List<WidgetCurrency> = emptyList(),
    /** Most-recent expense details. */
    val lastGroup: String? = null,
    val lastDescription: String? = null,
    val lastAmountMinor: Long = 0L,
    /** Currency of the most-recent expense's group. */
    val lastCurrency: String? = null,
    val lastDate: String? = null,
    /** Language tag for the widget's own strings. */
    val locale: String = "en",
    val updatedAt: Long = 0L,
)
