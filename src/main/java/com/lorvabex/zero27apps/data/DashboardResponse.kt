/*
 * Serializable reply holding a widget list, which defaults to empty when absent.
 */
package com.lorvabex.zero27apps.data

import kotlinx.serialization.Serializable

@Serializable
data class DashboardResponse(
    val widgets: List<WidgetDto> = emptyList()
)
