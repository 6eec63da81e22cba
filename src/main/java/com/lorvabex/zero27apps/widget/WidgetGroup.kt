package com.lorvabex.zero27apps.widget

import kotlinx.serialization.Serializable

/**
 * Display-ready group balance, in minor units.
 */
@Serializable
data class WidgetGroup(val name: String, val amountMinor: Long)
