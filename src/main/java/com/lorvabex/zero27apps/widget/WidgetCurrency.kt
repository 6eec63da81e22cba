package com.lorvabex.zero27apps.widget

import kotlinx.serialization.Serializable

/**
 * Display-ready totals for a single currency, in minor units.
 */
@Serializable
data class WidgetCurrency(
    val currency: String,
    val netMinor: Long,
    val owedToYouMinor: Long,
    val youOweMinor: Long,
)
