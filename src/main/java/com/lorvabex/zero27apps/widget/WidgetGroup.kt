package com.lorvabex.zero27apps.widget

import kotlinx.serialization.Serializable

/**
 * Display-ready group balance, in minor units of the group's own [currency].
 */
@Serializable
data class WidgetGroup(val name: String, val amountMinor: Long, val currency: String = "EUR")
